/*
 * Passes the PIN verification request's JSON reply to onVerifyPinResponse and its Volley error to
 * onVerifyPinError, on the PIN_Verify activity given at construction.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class PinVerifyResponseListener implements Response.Listener<JSONObject>,
        Response.ErrorListener {
    public final PIN_Verify activity;

    public PinVerifyResponseListener(PIN_Verify activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onVerifyPinError(error);
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onVerifyPinResponse(response);
    }
}
