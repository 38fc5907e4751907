/*
 * Passes three kinds of callback from Home's views and network requests back into Home, so Home
 * itself implements none of these listener interfaces.
 */
package com.norvofen.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;

import org.json.JSONObject;

/** Forwards Home's refresh, window-insets and games-response callbacks. */
public final class HomeListener implements SwipeRefreshLayout.OnRefreshListener, OnApplyWindowInsetsListener,
        Response.Listener {
    public final Home home;

    public HomeListener(Home home) {
        this.home = home;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return home.applySystemBarInsets(v, insets);
    }

    @Override
    public void onRefresh() {
        home.refreshData();
    }

    @Override
    public void onResponse(Object response) {
        // The untyped Response.Listener hands over an Object, and the cast assumes the request was
        // set up to deliver a JSONObject.
        home.onGamesResponse((JSONObject) response);
    }
}
