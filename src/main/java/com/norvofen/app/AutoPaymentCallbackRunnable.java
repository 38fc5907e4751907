package com.norvofen.app;

/** Runs AutoPaymentActivity's polling step or its deposit-success step, chosen by case. */
public final class AutoPaymentCallbackRunnable implements Runnable {
    public final int $case;
    public final AutoPaymentActivity activity;

    /**
     * Zero selects the deposit-success step; any other value selects the polling step.
     */
    public AutoPaymentCallbackRunnable(AutoPaymentActivity activity, int caseId) {
        this.$case = caseId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if ($case != 0) {
            activity._lambda$startPolling$3();
        } else {
            activity._lambda$onDepositSuccess$6();
        }
    }
}
