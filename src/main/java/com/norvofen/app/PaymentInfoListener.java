/*
 * Sends ManualPaymentActivity's payment-info request back to that activity. Success casts the body
 * to String; failure passes the VolleyError through.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class PaymentInfoListener implements Response.Listener, Response.ErrorListener {
    public final ManualPaymentActivity activity;

    public PaymentInfoListener(ManualPaymentActivity manualPaymentActivity) {
        this.activity = manualPaymentActivity;
    }

    @Override
    public void onResponse(Object response) {
        this.activity.onPaymentInfoResponse((String) response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.activity.onPaymentInfoError(error);
    }
}
