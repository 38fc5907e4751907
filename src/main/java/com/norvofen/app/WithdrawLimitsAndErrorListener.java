/*
 * Adapts Volley callbacks to WithdrawFundActivity, with kind choosing which error handler an
 * instance serves.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** Volley response and error callbacks for WithdrawFundActivity. */
public final class WithdrawLimitsAndErrorListener implements Response.ErrorListener, Response.Listener {
    public final int kind;
    public final WithdrawFundActivity activity;

    public WithdrawLimitsAndErrorListener(WithdrawFundActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // kind 0 sends errors to onBankDetailsError and any other value to onWithdrawalError.
        // Responses ignore kind and always go to onWithdrawLimitsResponse as a String.
        if (kind != 0) {
            activity.onWithdrawalError(error);
        } else {
            activity.onBankDetailsError(error);
        }
    }

    @Override
    public void onResponse(Object response) {
        activity.onWithdrawLimitsResponse((String) response);
    }
}
