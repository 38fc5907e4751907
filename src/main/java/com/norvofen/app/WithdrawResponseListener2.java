package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** Volley response and error callbacks for WithdrawFundActivity. */
public final class WithdrawResponseListener2 implements Response.ErrorListener, Response.Listener {
    public final int $case;
    public final WithdrawFundActivity activity;

    public WithdrawResponseListener2(WithdrawFundActivity activity, int caseId) {
        this.$case = caseId;
        this.activity = activity;
    }

    /**
     * Zero routes the error to the bank-details check; any other value routes it to withdrawal
     * submission.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if ($case != 0) {
            activity._lambda$submitWithdrawalToServer$6(error);
        } else {
            activity._lambda$checkBankDetailsAndSubmit$4(error);
        }
    }

    /**
     * Success responses always go to the withdraw-limits handler, whatever the case value.
     */
    @Override
    public void onResponse(Object response) {
        activity._lambda$fetchWithdrawLimits$1((String) response);
    }
}
