/*
 * Forwards the deposit history request's JSON reply to onFetchDepositHistoryResponse and any
 * Volley error to onFetchDepositHistoryError. Both go to the DepositHistoryActivity given at
 * construction, and the listener keeps no other state.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class DepositHistoryResponseListener implements Response.Listener<JSONObject>,
        Response.ErrorListener {
    public final DepositHistoryActivity activity;

    public DepositHistoryResponseListener(DepositHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onFetchDepositHistoryError(error);
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onFetchDepositHistoryResponse(response);
    }
}
