package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN check on every start of a logged-in user, and after the OTP at login. A right PIN stores
 * the wallet balance the server reports and opens Home.
 */
public class PIN_Verify extends BaseActivity {

    private EditText pin1, pin2, pin3, pin4;
    private Button btnVerifyPin;

    private String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_verify);

        pin1 = findViewById(R.id.pin1);
        pin2 = findViewById(R.id.pin2);
        pin3 = findViewById(R.id.pin3);
        pin4 = findViewById(R.id.pin4);
        btnVerifyPin = findViewById(R.id.btnVerifyPin);

        mobile = getIntent().getStringExtra("mobile");

        setupPinInputs();

        btnVerifyPin.setOnClickListener(v -> {
            String pin = pin1.getText().toString()
                    + pin2.getText().toString()
                    + pin3.getText().toString()
                    + pin4.getText().toString();

            // As for the OTP, only the joined length is checked
            if (pin.length() == 4) {
                verifyPinOnServer(pin);
            } else {
                Toast.makeText(this, R.string.err_enter_4_digit_pin, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same focus handling as the OTP boxes: forward after a digit, back on delete in an empty box.
     */
    private void setupPinInputs() {
        pin1.addTextChangedListener(new PinTextWatcher(pin2, null));
        pin2.addTextChangedListener(new PinTextWatcher(pin3, pin1));
        pin3.addTextChangedListener(new PinTextWatcher(pin4, pin2));
        pin4.addTextChangedListener(new PinTextWatcher(null, pin3));

        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_DEL && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                EditText currentField = (EditText) v;
                if (currentField.getText().length() == 0) {
                    if (v == pin2)
                        pin1.requestFocus();
                    else if (v == pin3)
                        pin2.requestFocus();
                    else if (v == pin4)
                        pin3.requestFocus();
                }
            }
            return false;
        };

        pin2.setOnKeyListener(onKeyListener);
        pin3.setOnKeyListener(onKeyListener);
        pin4.setOnKeyListener(onKeyListener);
    }

    private static class PinTextWatcher implements TextWatcher {
        private final View nextView, prevView;

        PinTextWatcher(View nextView, View prevView) {
            this.nextView = nextView;
            this.prevView = prevView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 1 && nextView != null) {
                nextView.requestFocus();
            } else if (s.length() == 0 && prevView != null) {
                prevView.requestFocus();
            }
        }
    }

    private void verifyPinOnServer(String pin) {
        String verifyUrl = "https://app-backend.example/api/verify_pin_api.php";
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PinVerifyResponseListener listener = new PinVerifyResponseListener(this);
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, verifyUrl, data,
                listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };
        Volley.newRequestQueue(this).add(req);
    }

    public void onVerifyPinResponse(JSONObject response) {
        if (response.optBoolean("success", false)) {
            // The balance from the server replaces the one cached at login
            WalletManager walletManager = new WalletManager(this);
            walletManager.setBalance(response.optInt("wallet_balance", walletManager.getWalletBalance()));
            startActivity(new Intent(this, Home.class));
            finish();
        } else {
            Toast.makeText(this, response.optString("message", getString(R.string.err_pin_verification_failed)), Toast.LENGTH_SHORT).show();
        }
    }

    public void onVerifyPinError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_pin_verification_failed)), Toast.LENGTH_SHORT).show();
    }
}
