/*
 * Forwards Volley's raw success and error callbacks for the withdrawal history request to the
 * matching handlers on WithdrawHistoryActivity.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class WithdrawHistoryCallback implements Response.Listener, Response.ErrorListener {
    public final WithdrawHistoryActivity activity;

    public WithdrawHistoryCallback(WithdrawHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        this.activity.onWithdrawalHistoryError(volleyError);
    }

    @Override
    public void onResponse(Object obj) {
        // The cast needs the response to be a JSONObject; any other type throws
        // ClassCastException.
        this.activity.onWithdrawalHistoryResponse((JSONObject) obj);
    }
}
