/*
 * Forwards a Volley JSON reply to StarlinePlayActivity.onBidResponse, together with the position
 * given at construction.
 */
package com.norvofen.app;

import com.android.volley.Response;

import org.json.JSONObject;

public final class StarlinePlaceBidListener implements Response.Listener<JSONObject> {
    public final Object activity;
    public final int position;

    public StarlinePlaceBidListener(int position, Object activity) {
        this.activity = activity;
        this.position = position;
    }

    /**
     * activity is stored as Object and cast on each reply, so it must be a StarlinePlayActivity or
     * a ClassCastException is thrown.
     */
    @Override
    public void onResponse(JSONObject obj) {
        ((StarlinePlayActivity) activity).onBidResponse(position, obj);
    }
}
