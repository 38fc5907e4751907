/*
 * Routes asynchronous callbacks to static handlers elsewhere in the app. Volley errors go to a
 * handler chosen by kind. Task success and failure always go to the OTP consent handlers, whatever
 * kind holds.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class ResultDispatcher implements Response.ErrorListener, OnSuccessListener, OnFailureListener {
    public final int kind;

    public ResultDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Kind 0 goes to Home, 3 to the Starline rates and 4 to the wallet; any other value, such
        // as 1 or 2, falls to the withdraw limits handler.
        switch (this.kind) {
            case 0:
                Home.onProfileError(volleyError);
                return;
            case 3:
                StarlineActivity.onRatesError(volleyError);
                return;
            case 4:
                WalletManager.onBalanceError(volleyError);
                return;
            default:
                WithdrawFundActivity.onWithdrawLimitsError(volleyError);
                return;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        OTP_Verifay.onConsentFailure(exc);
    }

    @Override
    public void onSuccess(Object obj) {
        // The cast needs obj to be null or a Void; any other object throws ClassCastException.
        OTP_Verifay.onConsentSuccess((Void) obj);
    }
}
