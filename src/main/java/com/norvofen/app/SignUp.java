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
 * Sign-up for a new mobile number: asks the server to send an OTP, then hands name, mobile and
 * PIN to OTP_Verifay, which creates the account once the OTP is accepted.
 */
public class SignUp extends BaseActivity {

    private EditText etName, etMobile, etPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etPin = findViewById(R.id.etPin);
        Button btnSendOtp = findViewById(R.id.btnSendOtp);
        TextView tvLogin = findViewById(R.id.tvLogin);

        btnSendOtp.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String mobile = etMobile.getText().toString().trim();
            String pin = etPin.getText().toString().trim();

            // Each field is checked in screen order, and the first one that is empty or short
            // stops the request.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.err_enter_name, Toast.LENGTH_SHORT).show();
                return;
            }
            if (mobile.length() < 10) {
                Toast.makeText(this, R.string.err_enter_valid_mobile, Toast.LENGTH_SHORT).show();
                return;
            }
            if (pin.length() < 4) {
                Toast.makeText(this, R.string.err_enter_4_digit_pin, Toast.LENGTH_SHORT).show();
                return;
            }
            sendOtpRequest(name, mobile, pin);
        });

        // SignUp is only opened from Login, which is still below it
        tvLogin.setOnClickListener(v -> finish());
    }

    private void sendOtpRequest(String name, String mobile, String pin) {
        String sendOtpUrl = "https://app-backend.example/api/send_otp_api.php";
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("type", "signup");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the mobile goes to the server now. Name and PIN ride along in the listener and
        // are sent by OTP_Verifay after the OTP is accepted.
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, sendOtpUrl, data,
                new PendingRequestListener(this, name, mobile, pin),
                new AppCallbackListener(18, this));
        ApiQueue.of(this).add(req);
    }

    public void onOtpResponse(String name, String mobile, String pin, JSONObject response) {
        Intent intent = new Intent(this, OTP_Verifay.class);
        intent.putExtra("username", name);
        intent.putExtra("mobile", mobile);
        intent.putExtra("pin", pin);
        intent.putExtra("isNewUser", true);
        startActivity(intent);
    }

    public void onOtpError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_failed_to_send_otp)), Toast.LENGTH_SHORT).show();
    }
}
