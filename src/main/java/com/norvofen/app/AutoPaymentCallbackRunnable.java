package com.norvofen.app;

/** Runs AutoPaymentActivity's polling step or its deposit-success step, chosen by case. */
public final class AutoPaymentCallbackRunnable implements Runnable {
    public final int kind;
    public final AutoPaymentActivity activity;

    /**
     * Zero selects the deposit-success step; any other value selects the polling step.
     */
    public AutoPaymentCallbackRunnable(AutoPaymentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            activity.pollDepositStatus();
        } else {
            activity.closeWithDeposit();
        }
    }
}
