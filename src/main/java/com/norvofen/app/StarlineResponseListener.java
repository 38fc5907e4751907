/*
 * A single Volley listener for StarlineActivity that passes a JSONObject reply to onGamesResponse
 * or onRatesResponse, depending on kind.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class StarlineResponseListener implements Response.Listener, Response.ErrorListener {
    public final int kind; // 0 = games response, otherwise rates response
    public final StarlineActivity activity;

    public StarlineResponseListener(StarlineActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Failures from both the games and the rates request end up in onGamesError.
        activity.onGamesError(error);
    }

    @Override
    public void onResponse(Object response) {
        if (kind != 0) {
            // Because the listener is raw, the reply arrives as Object; anything other than a
            // JSONObject fails this cast with ClassCastException.
            activity.onRatesResponse((JSONObject) response);
        } else {
            activity.onGamesResponse((JSONObject) response);
        }
    }
}
