package com.norvofen.app;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue that every screen sends through, so that its worker threads are
 * started once and not again for each request. It is kept on the application context; a new
 * application (as the test host makes for each test) gets a queue of its own.
 */
public final class ApiQueue {

    private static RequestQueue queue;
    private static Context owner;

    private ApiQueue() {}

    public static synchronized RequestQueue of(Context context) {
        Context app = context.getApplicationContext();
        if (queue == null || owner != app) {
            queue = Volley.newRequestQueue(app);
            owner = app;
        }
        return queue;
    }
}
