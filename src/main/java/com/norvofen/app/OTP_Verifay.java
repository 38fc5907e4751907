/*
 * Drives a six-box one-time code screen: it reads the mobile number, user name, PIN and new-user
 * flag from the launching intent, links the boxes so focus follows typing and backspace, and runs
 * a 60-second countdown that controls the resend link. A six-character code, typed or parsed from
 * an SMS, is posted with the mobile number to the verify endpoint through the shared Volley queue.
 * On a success flag, new users are first posted to the signup endpoint. Either branch then ends in
 * completeLogin, which stores the session, registers with OneSignal and replaces the task with
 * PIN_Verify.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP_Verifay extends BaseActivity {

    private static final int REQ_USER_CONSENT = 200;

    /**
     * The six single-digit boxes in order; setupOtpInputs chains them and the verify button joins
     * their text in this same order.
     */
    private EditText otp1, otp2, otp3, otp4, otp5, otp6;
    private TextView tvTimer;
    private Button btnVerifyOtp;

    private RequestQueue requestQueue;

    /**
     * Read from the launching intent in onCreate and sent as-is in the verify, resend and signup
     * bodies; each stays null when its extra is absent.
     */
    private String mobile;
    private String name;
    private String pin;
    /**
     * Decides in onVerifyOtpResponse between the signup call and a direct login; false when the
     * extra is missing.
     */
    private boolean isNewUser;

    /**
     * Parse OTP from SMS message
     */
    private void getOtpFromMessage(String message) {
        // This will match any 6-digit number.
        Pattern otpPattern = Pattern.compile("(|^)\\d{6}");
        // find() takes the first run of six consecutive digits anywhere in the text, so "Your code
        // is 482913." yields "482913"; a message with no such run leaves the boxes untouched.
        Matcher matcher = otpPattern.matcher(message);
        if (matcher.find()) {
            String otp = matcher.group(0); // group(0) is the entire match.
            // Set the OTP value in the EditText fields
            if (otp != null && otp.length() == 6) {
                // One character goes into each box; each setText fires that box's
                // GenericTextWatcher, which moves focus forward.
                otp1.setText(String.valueOf(otp.charAt(0)));
                otp2.setText(String.valueOf(otp.charAt(1)));
                otp3.setText(String.valueOf(otp.charAt(2)));
                otp4.setText(String.valueOf(otp.charAt(3)));
                otp5.setText(String.valueOf(otp.charAt(4)));
                otp6.setText(String.valueOf(otp.charAt(5)));
                
                // Automatically verify after autofill
                verifyOtpOnServer(otp);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verifay);

        otp1 = findViewById(R.id.otp1);
        otp2 = findViewById(R.id.otp2);
        otp3 = findViewById(R.id.otp3);
        otp4 = findViewById(R.id.otp4);
        otp5 = findViewById(R.id.otp5);
        otp6 = findViewById(R.id.otp6);
        tvTimer = findViewById(R.id.tvTimer);
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);

        requestQueue = ApiQueue.of(this);

        // Read here, before the click handlers can fire, because every request body uses these
        // values.
        mobile = getIntent().getStringExtra("mobile");
        name = getIntent().getStringExtra("username");
        pin = getIntent().getStringExtra("pin");
        isNewUser = getIntent().getBooleanExtra("isNewUser", false);

        setupOtpInputs();
        startTimer();
        startSmsUserConsent();
        
        // The label doubles as the resend link: a tap acts only once the countdown's onFinish has
        // set the resend text, so taps during the countdown are ignored.
        tvTimer.setOnClickListener(v -> {
            if (tvTimer.getText().toString().equals(getString(R.string.resend_otp_caps))) {
                resendOtpRequest();
            }
        });

        btnVerifyOtp.setOnClickListener(v -> {
            // Empty boxes add nothing, so a gap makes the joined string shorter than six, e.g.
            // five filled boxes give length 5 and the error toast instead of a server call.
            String otp = otp1.getText().toString()
                    + otp2.getText().toString()
                    + otp3.getText().toString()
                    + otp4.getText().toString()
                    + otp5.getText().toString()
                    + otp6.getText().toString();

            if (otp.length() == 6) {
                verifyOtpOnServer(otp);
            } else {
                Toast.makeText(this, R.string.err_enter_6_digit_otp, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startSmsUserConsent() {
    }

    public static void onConsentSuccess(Void aVoid) {
    }

    public static void onConsentFailure(Exception e) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void registerBroadcastReceiver() {
    }

    /**
     * Setup OTP input behavior
     */
    private void setupOtpInputs() {
        otp1.addTextChangedListener(new GenericTextWatcher(otp1, otp2, null));
        otp2.addTextChangedListener(new GenericTextWatcher(otp2, otp3, otp1));
        otp3.addTextChangedListener(new GenericTextWatcher(otp3, otp4, otp2));
        otp4.addTextChangedListener(new GenericTextWatcher(otp4, otp5, otp3));
        otp5.addTextChangedListener(new GenericTextWatcher(otp5, otp6, otp4));
        otp6.addTextChangedListener(new GenericTextWatcher(otp6, null, otp5));

        // Standard backspace handling
        android.view.View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            if (keyCode == android.view.KeyEvent.KEYCODE_DEL && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                EditText currentField = (EditText) v;
                if (currentField.getText().length() == 0) {
                    if (v == otp2)
                        otp1.requestFocus();
                    else if (v == otp3)
                        otp2.requestFocus();
                    else if (v == otp4)
                        otp3.requestFocus();
                    else if (v == otp5)
                        otp4.requestFocus();
                    else if (v == otp6)
                        otp5.requestFocus();
                }
            }
            return false;
        };

        // otp1 gets no key listener because it has no previous box.
        otp2.setOnKeyListener(onKeyListener);
        otp3.setOnKeyListener(onKeyListener);
        otp4.setOnKeyListener(onKeyListener);
        otp5.setOnKeyListener(onKeyListener);
        otp6.setOnKeyListener(onKeyListener);
    }

    /**
     * Moves focus along the chain as a box fills or empties; the ends pass null, so otp1 never
     * steps back and otp6 never steps forward.
     */
    public class GenericTextWatcher implements TextWatcher {
        private final View currentView, nextView, prevView;

        public GenericTextWatcher(View currentView, View nextView, View prevView) {
            this.currentView = currentView;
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
            // Exactly one character means a digit was entered, e.g. typing "7" into otp3 focuses
            // otp4; clearing a box to length 0 returns focus to the previous one.
            if (s.length() == 1 && nextView != null) {
                nextView.requestFocus();
            } else if (s.length() == 0 && prevView != null) {
                prevView.requestFocus();
            }
        }
    }

    /**
     * Resend OTP timer (60 sec)
     */
    private void startTimer() {
        // Counts 60,000 ms down in 1,000 ms ticks; while it runs the label is disabled and grey,
        // and each call starts a new timer object.
        new android.os.CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms remaining shows 59.
                tvTimer.setText(getString(R.string.wait_format, millisUntilFinished / 1000));
                tvTimer.setEnabled(false);
                tvTimer.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }

            public void onFinish() {
                // Restoring exactly this string is what the tvTimer click check compares against
                // to allow a resend.
                tvTimer.setText(R.string.resend_otp_caps);
                tvTimer.setEnabled(true);
                tvTimer.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            }
        }.start();
    }
    
    private void resendOtpRequest() {
        String resendUrl = "https://app-backend.example/api/resend_otp_api.php";
        JSONObject data = new JSONObject();
        try {
            // The resend body carries only the mobile number.
            data.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The three request methods give their two listeners the code pairs 2–3 here, 4–5 for
        // verify and 0–1 for signup.
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, resendUrl, data,
                new OtpResponseListener(this, 2),
                new OtpResponseListener(this, 3));
        requestQueue.add(req);
    }

    public void onResendOtpResponse(JSONObject response) {
        Toast.makeText(this, R.string.msg_otp_resent, Toast.LENGTH_SHORT).show();
        // A successful resend restarts the countdown and disables the label for another 60
        // seconds; an error leaves the resend text in place so the user can retry.
        startTimer();
    }

    public void onResendOtpError(com.android.volley.VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_failed_to_resend)), Toast.LENGTH_SHORT).show();
    }

    public void onVerifyOtpResponse(JSONObject response) {
        try {
            // getBoolean throws when "success" is missing or not a boolean; that JSONException is
            // only printed, so the user sees no toast.
            if (response.getBoolean("success")) {
                if (isNewUser) {
                    // New users are not logged in here; signup runs first and onSaveUserResponse
                    // completes the login.
                    saveUserToDatabase();
                } else {
                    // Each field falls back when absent: username and mobile to the intent values,
                    // the token to an empty string, the id and balance to 0, and the display name
                    // to the username just resolved.
                    String username = response.optString("username", name);
                    String userMobile = response.optString("mobile", mobile);
                    String apiToken = response.optString("api_token", "");
                    int userId = response.optInt("user_id", 0);
                    String userName = response.optString("name", username);
                    int walletBalance = response.optInt("wallet_balance", 0);
                    completeLogin(username, userMobile, apiToken, userId, userName, walletBalance);
                }
            } else {
                Toast.makeText(this, R.string.err_invalid_otp, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onVerifyOtpError(com.android.volley.VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_verification_error)), Toast.LENGTH_SHORT).show();
    }

    public void onSaveUserResponse(JSONObject response) {
        // Uses the same fallbacks as the existing-user branch, but checks no success flag, so any
        // JSON reply goes on to login.
        String username = response.optString("username", name);
        String userMobile = response.optString("mobile", mobile);
        String apiToken = response.optString("api_token", "");
        int userId = response.optInt("user_id", 0);
        String userName = response.optString("name", username);
        int walletBalance = response.optInt("wallet_balance", 0);
        completeLogin(username, userMobile, apiToken, userId, userName, walletBalance);
    }

    public void onSaveUserError(com.android.volley.VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_signup_failed)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The mobile and name parameters shadow the fields, so everything below uses the values
     * resolved from the server reply.
     */
    private void completeLogin(String username, String mobile, String apiToken, int userId, String name, int walletBalance) {
        SessionManager session = new SessionManager(this);
        session.createLoginSession(username, mobile, apiToken, userId, name, walletBalance);
        
        // Set OneSignal external user id with mobile number
        android.util.Log.d("OneSignalDebug", "OTP_Verifay: Logging in OneSignal with mobile: " + mobile);
        // Uses the mobile number as OneSignal's external user id.
        com.onesignal.OneSignal.login(mobile);
        
        // Explicitly ask for notification permission
        com.onesignal.OneSignal.getNotifications().requestPermission(true, new kotlin.coroutines.Continuation<Boolean>() {
            @Override
            public kotlin.coroutines.CoroutineContext getContext() {
                return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }
            @Override
            public void resumeWith(Object result) {
                android.util.Log.d("OneSignalDebug", "OTP_Verifay: Notification permission result: " + result);
            }
        });

        // Log the OneSignal user ID
        String oneSignalUserId = com.onesignal.OneSignal.getUser().getOnesignalId();
        android.util.Log.d("OneSignalDebug", "OTP_Verifay: OneSignal User ID: " + oneSignalUserId);

        // Log the push subscription ID, if there is one yet
        String pushSubscriptionId = com.onesignal.OneSignal.getUser().getPushSubscription().getId();
        if (pushSubscriptionId != null && !pushSubscriptionId.isEmpty()) {
            android.util.Log.d("OneSignalDebug", "OTP_Verifay: Push Subscription ID: " + pushSubscriptionId);
        } else {
            android.util.Log.e("OneSignalDebug", "OTP_Verifay: Push Subscription ID is null. Reason: Subscription might not be initialized yet or permission denied.");
        }
        
        Intent intent = new Intent(OTP_Verifay.this, PIN_Verify.class);
        intent.putExtra("mobile", mobile);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from PIN_Verify cannot return
        // here; finish() also ends this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Called from the verify button and from getOtpFromMessage, always with a six-character code.
     */
    private void verifyOtpOnServer(String otp) {
        String verifyUrl = "https://app-backend.example/api/verify_otp_api.php";
        JSONObject data = new JSONObject();
        try {
            data.put("mobile", mobile);
            data.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, verifyUrl, data,
                new OtpResponseListener(this, 4),
                new OtpResponseListener(this, 5));
        requestQueue.add(req);
    }

    private void saveUserToDatabase() {
        // Sends the name, mobile and PIN from the intent; this is called only for new users after
        // the server reports a successful verification.
        String signUpUrl = "https://app-backend.example/api/signup_user.php";
        JSONObject data = new JSONObject();
        try {
            data.put("username", name);
            data.put("mobile", mobile);
            data.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.POST, signUpUrl, data,
                new OtpResponseListener(this, 0),
                new OtpResponseListener(this, 1));
        requestQueue.add(req);
    }
}
