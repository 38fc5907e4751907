/*
 * Sends the result of ManualPaymentActivity's deposit request back to that activity. Both success
 * and failure receive the progress dialog shown for the request, so either path can close it.
 */
package com.norvofen.app;

import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class DepositSubmitListener implements Response.Listener, Response.ErrorListener {
    public final ManualPaymentActivity activity;
    public final ProgressDialog progressDialog;

    public DepositSubmitListener(ManualPaymentActivity manualPaymentActivity, ProgressDialog progressDialog) {
        this.activity = manualPaymentActivity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResponse(Object response) {
        // The cast means the request must deliver its body as a String.
        activity.onDepositRequestResponse(this.progressDialog, (String) response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onDepositRequestError(this.progressDialog, error);
    }
}
