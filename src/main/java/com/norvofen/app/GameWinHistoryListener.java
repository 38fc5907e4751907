/*
 * Hands both outcomes of a Volley JSON request to the GameWinHistoryActivity given at
 * construction: success calls onWinHistoryResponse with the JSONObject, and failure calls
 * onWinHistoryError with the VolleyError, unchanged.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class GameWinHistoryListener
        implements Response.Listener<JSONObject>, Response.ErrorListener {

    public final GameWinHistoryActivity activity;

    public GameWinHistoryListener(GameWinHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onWinHistoryError(error);
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onWinHistoryResponse(response);
    }
}
