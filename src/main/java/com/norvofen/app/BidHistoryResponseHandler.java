package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Routes the bid-history result and failure back to the activity that issued the request; the
 * response is a JSONObject.
 */
public final class BidHistoryResponseHandler implements Response.Listener<JSONObject>, Response.ErrorListener {
    public final StarlineBidHistoryActivity activity;

    public BidHistoryResponseHandler(StarlineBidHistoryActivity activity) {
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
