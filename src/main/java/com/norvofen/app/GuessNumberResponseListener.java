/*
 * Routes one Volley reply for a GuessNumberActivity: errors go to onMarketsError, and successful
 * replies, cast to JSONObject, go to onFeesResponse when mode is 1 and to onMarketsResponse
 * otherwise.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class GuessNumberResponseListener implements Response.ErrorListener, Response.Listener {
    public final int mode;
    public final GuessNumberActivity activity;

    public GuessNumberResponseListener(GuessNumberActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onMarketsError(error);
    }

    @Override
    public void onResponse(Object response) {
        // Any mode other than 1, including 0 or negative values, is handled as a markets reply.
        if (mode != 1) {
            activity.onMarketsResponse((JSONObject) response);
        } else {
            activity.onFeesResponse((JSONObject) response);
        }
    }
}
