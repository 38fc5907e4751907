/*
 * Adapts Volley JSON replies, Volley errors and adapter taps to the Casino activity. A reply goes
 * to onGamesFetched, an error goes to onGamesFetchError, and a tapped game goes to onGameSelected.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class CasinoResponseListener
        implements Response.Listener<JSONObject>,
        Response.ErrorListener,
        CasinoAdapter.OnGameClickListener {
    public final Casino casino;

    public CasinoResponseListener(Casino casino) {
        this.casino = casino;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        casino.onGamesFetchError(error);
    }

    @Override
    public void onGameClick(CasinoGameModel game) {
        casino.onGameSelected(game);
    }

    @Override
    public void onResponse(JSONObject response) {
        casino.onGamesFetched(response);
    }
}
