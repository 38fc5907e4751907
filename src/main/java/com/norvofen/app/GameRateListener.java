/*
 * Adapts Volley's two callbacks for a JSON request to the GameRateActivity it holds: a parsed
 * JSONObject goes to onRatesResponse and a VolleyError to onRatesError, with nothing done in
 * between.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class GameRateListener
        implements Response.Listener<JSONObject>, Response.ErrorListener {

    public final GameRateActivity activity;

    public GameRateListener(GameRateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onRatesError(error);
    }

    @Override
    public void onResponse(JSONObject response) {
        activity.onRatesResponse(response);
    }
}
