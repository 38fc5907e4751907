package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login for a registered mobile number: asks the server to send an OTP, then opens OTP_Verifay,
 * which signs the user in once the OTP is accepted.
 */
public class Login extends BaseActivity {

    private EditText etMobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etMobile = findViewById(R.id.etMobile);
        Button btnSendOtp = findViewById(R.id.btnSendOtp);
        TextView tvSignUp = findViewById(R.id.tvSignUp);

        btnSendOtp.setOnClickListener(v -> {
            String mobile = etMobile.getText().toString().trim();
            // Empty and short numbers never reach the server
            if (mobile.length() < 10) {
                Toast.makeText(this, R.string.err_enter_valid_mobile, Toast.LENGTH_SHORT).show();
                return;
            }
            sendOtpRequest(mobile);
        });

        tvSignUp.setOnClickListener(v -> startActivity(new Intent(this, SignUp.class)));
    }

    private void sendOtpRequest(String mobile) {
        String sendOtpUrl = "https://app-backend.example/api/send_otp_api.php";
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("type", "login");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server answers an unknown number with an error, so a success always means the
        // OTP is on its way to a registered user.
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, sendOtpUrl, data,
                response -> {
                    Intent intent = new Intent(this, OTP_Verifay.class);
                    intent.putExtra("mobile", mobile);
                    intent.putExtra("isNewUser", false);
                    startActivity(intent);
                },
                new AppCallbackListener(10, this));
        ApiQueue.of(this).add(req);
    }

    public void onOtpError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_failed_to_send_otp)), Toast.LENGTH_SHORT).show();
    }
}
