/*
 * Routes Volley string replies and errors for the bank details screen to BankDetailsActivity. The
 * mode passed to the constructor picks the success handler. Every error goes to onSaveError,
 * whatever the mode.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class BankDetailsResponseListener implements Response.Listener<String>,
        Response.ErrorListener {
    public final BankDetailsActivity activity;
    public final int mode;

    public BankDetailsResponseListener(BankDetailsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onSaveError(error);
    }

    @Override
    public void onResponse(String response) {
        // Only mode 0 is a details load. Any other value, such as 1 or -1, is handled as a save
        // reply.
        switch (mode) {
            case 0:
                activity.onLoadDetailsResponse(response);
                break;
            default:
                activity.onSaveResponse(response);
                break;
        }
    }
}
