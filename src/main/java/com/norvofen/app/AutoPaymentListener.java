/*
 * Listens for one request of AutoPaymentActivity and sends its result back there. The mode chosen
 * at construction decides which success handler runs.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class AutoPaymentListener implements Response.Listener, Response.ErrorListener {
    public final int mode;
    public final AutoPaymentActivity activity;

    public AutoPaymentListener(AutoPaymentActivity autoPaymentActivity, int mode) {
        this.mode = mode;
        this.activity = autoPaymentActivity;
    }

    // Mode 0 handles the deposit status check, any other mode the order creation
    @Override
    public void onResponse(Object response) {
        if (this.mode != 0) {
            this.activity.onOrderResponse((String) response);
        } else {
            this.activity.onDepositStatusResponse((String) response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors go to onOrderError in both modes, including the deposit-status check of mode 0.
        this.activity.onOrderError(error);
    }
}
