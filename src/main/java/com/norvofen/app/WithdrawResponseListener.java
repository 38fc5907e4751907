package com.norvofen.app;

import com.android.volley.Response;

/** Response listener dispatching to WithdrawFundActivity's callbacks by kind. */
public final class WithdrawResponseListener implements Response.Listener {
    /**
     * 0 selects the bank-details callback; any other value selects the withdrawal-submit callback.
     */
    public final int kind;
    public final WithdrawFundActivity activity;
    public final int amount;
    /**
     * amount is passed through unchanged to whichever callback runs.
     */
    public WithdrawResponseListener(WithdrawFundActivity activity, int amount, int kind) {
        this.kind = kind; this.activity = activity; this.amount = amount;
    }
    /**
     * The response is cast to String, so this listener only fits requests that deliver String
     * bodies.
     */
    @Override public final void onResponse(Object response) {
        if (kind != 0) {
            activity.onWithdrawalResponse(amount, (String) response);
        } else {
            activity.onBankDetailsResponse(amount, (String) response);
        }
    }
}
