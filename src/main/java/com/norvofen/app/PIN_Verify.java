/*
 * Takes a four-character PIN, posts it with the mobile number from the launching intent to the
 * PIN-check endpoint with auth headers, and reacts to the reply. A reply whose success flag is
 * true stores the reported wallet balance and replaces this screen with Home. Any other reply, or
 * a network error, shows a toast with the server's message or a fallback string. One listener
 * object is handed to the request for both outcomes.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN check on every start of a logged-in user, and after the OTP at login. A right PIN stores
 * the wallet balance the server reports and opens Home.
 */
public class PIN_Verify extends BaseActivity {

    private EditText etPin;
    private Button btnVerifyPin;

    /**
     * Read once from the launching intent and sent unchanged with every attempt; the screen has no
     * field to enter it.
     */
    private String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_verify);

        etPin = findViewById(R.id.etPin);
        btnVerifyPin = findViewById(R.id.btnVerifyPin);

        mobile = getIntent().getStringExtra("mobile");

        btnVerifyPin.setOnClickListener(v -> {
            String pin = etPin.getText().toString();

            // As for the OTP, only the length is checked
            if (pin.length() == 4) {
                verifyPinOnServer(pin);
            } else {
                Toast.makeText(this, R.string.err_enter_4_digit_pin, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a JSON body of mobile and pin and queues an authenticated POST; every valid tap
     * queues a new request.
     */
    private void verifyPinOnServer(String pin) {
        String verifyUrl = "https://app-backend.example/api/verify_pin_api.php";
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same instance is passed as both the success and the error callback of the request.
        PinVerifyResponseListener listener = new PinVerifyResponseListener(this);
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, verifyUrl, data,
                listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when the request is sent, from the application context rather
                // than the activity.
                return ApiHeaders.auth(getApplicationContext());
            }
        };
        ApiQueue.of(this).add(req);
    }

    public void onVerifyPinResponse(JSONObject response) {
        // A missing or non-boolean success field counts as a failed check.
        if (response.optBoolean("success", false)) {
            // The balance from the server replaces the one cached at login
            WalletManager walletManager = new WalletManager(this);
            // If the reply has no wallet_balance, the stored balance is read and written back, so
            // the value stays unchanged.
            walletManager.setBalance(response.optInt("wallet_balance", walletManager.getWalletBalance()));
            startActivity(new Intent(this, Home.class));
            // Finishing removes the PIN screen from the stack, so Back from Home does not return
            // here.
            finish();
        } else {
            // The server's message is preferred; the local string is used only when the reply has
            // no message field.
            Toast.makeText(this, response.optString("message", getString(R.string.err_pin_verification_failed)), Toast.LENGTH_SHORT).show();
        }
    }

    public void onVerifyPinError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_pin_verification_failed)), Toast.LENGTH_SHORT).show();
    }
}
