/*
 * Routes JSON replies and Volley errors for the OTP screen to OTP_Verifay handlers chosen by mode.
 * Replies: 0 saves the user, 2 resends the OTP, and any other value verifies it. Errors: 1 save
 * user, 3 resend, and any other value verify.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class OtpResponseListener implements Response.Listener<JSONObject>,
        Response.ErrorListener {
    public final OTP_Verifay activity;
    public final int mode;

    public OtpResponseListener(OTP_Verifay activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Example: mode 2 sends a reply to onResendOtpResponse. Only mode 3 reaches
        // onResendOtpError, so a mode 2 failure goes to onVerifyOtpError.
        switch (mode) {
            case 1:
                activity.onSaveUserError(error);
                break;
            case 3:
                activity.onResendOtpError(error);
                break;
            default:
                activity.onVerifyOtpError(error);
                break;
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        switch (mode) {
            case 0:
                activity.onSaveUserResponse(response);
                break;
            case 2:
                activity.onResendOtpResponse(response);
                break;
            default:
                activity.onVerifyOtpResponse(response);
                break;
        }
    }
}
