/*
 * Adapts one Volley JSON request's success and error callbacks to StarlineWinHistoryActivity. Each
 * reply is forwarded unchanged to the matching win-history handler.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class StarlineWinHistoryListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    public final StarlineWinHistoryActivity activity;

    public StarlineWinHistoryListener(StarlineWinHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onWinHistoryResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures go to a separate handler, so Volley delivers each request's outcome to exactly
        // one of the two methods.
        activity.onWinHistoryError(error);
    }
}
