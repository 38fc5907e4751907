package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Routes the bid-history result and failure back to the activity that issued the request. The
 * same instance type serves as both listeners of the request.
 */
public final class BidHistoryResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    public final GameBidHistoryActivity activity;

    public BidHistoryResponseListener(GameBidHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onBidHistoryResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onBidHistoryError(error);
    }
}
