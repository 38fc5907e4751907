/*
 * Routes callbacks from the network, list, insets and language screens to the activity held in
 * target, so one class can serve as the listener for many screens. kind picks the receiver
 * wherever one callback serves several screens. Some callbacks ignore kind and cast target to one
 * fixed class. Each call casts target when the callback fires, so a kind and target that do not
 * match throw ClassCastException only at that moment.
 */
package com.norvofen.app;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class AppCallbackListener implements Response.Listener, PannaBetAdapter.OnItemRemoveListener, OnApplyWindowInsetsListener, LanguageAdapter.OnLanguageSelectedListener, Response.ErrorListener, UpdateChecker.OnNoUpdateListener {
    /**
     * The same number means different things in different callbacks: 10 is Login for errors, but
     * in onRemove it falls through to TwoDigitPanelActivity.
     */
    public final int kind;
    /**
     * The receiving screen, kept untyped and cast in each callback to the class that kind implies.
     */
    public final Object target;

    public AppCallbackListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * kind is ignored here: every response goes to AddFundActivity, and the cast means the request
     * must deliver a String.
     */
    @Override
    public void onResponse(Object response) {
        ((AddFundActivity) target).onPaymentInfoResponse((String) response);
    }

    // Forwards the removal to the bid screen selected by kind
    @Override
    public void onRemove(int position) {
        // Kinds with no case of their own, for example 5, 9, 11 or 13, reach the default branch
        // and are cast to TwoDigitPanelActivity.
        switch (kind) {
            case 1: ((ChoicePannaActivity) target).removeBet(position);
                break;
            case 2: ((DigitPanelActivity) target).removeBet(position);
                break;
            case 3: ((DoublePannaActivity) target).removeBet(position);
                break;
            case 4: ((DoublePannaBulkActivity) target).removeBet(position);
                break;
            case 6: ((GroupJodiActivity) target).removeBet(position);
                break;
            case 7: ((JodiBulkActivity) target).removeBet(position);
                break;
            case 8: ((JodiDigitsActivity) target).removeBet(position);
                break;
            case 12: ((MotorActivity) target).removeBet(position);
                break;
            case 14: ((OddEvenActivity) target).removeBet(position);
                break;
            case 15: ((PanelGroupActivity) target).removeBet(position);
                break;
            case 16: ((RedBracketActivity) target).removeBet(position);
                break;
            case 17: ((SangamActivity) target).removeBet(position);
                break;
            case 19: ((SinglePannaActivity) target).removeBet(position);
                break;
            case 20: ((SinglePannaBulkActivity) target).removeBet(position);
                break;
            case 21: ((SpDpTpActivity) target).removeBet(position);
                break;
            case 23: ((TriplePannaActivity) target).removeBet(position);
                break;
            case 24: ((TriplePannaBulkActivity) target).removeBet(position);
                break;
            default: ((TwoDigitPanelActivity) target).removeBet(position);
        }
    }

    @Override
    public void onLanguageSelected(LanguageModel lang) {
        ((LanguageSelectionActivity) target).onLanguageSelected(lang);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Only kind 5 forwards to FundsActivity; for any other kind the insets pass back unchanged
        // and are not consumed.
        if (kind != 5) return insets;
        return ((FundsActivity) target).applySystemBarInsets(v, insets);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        switch (kind) {
            case 10: ((Login) target).onOtpError(error);
                break;
            case 18: ((SignUp) target).onOtpError(error);
                break;
            case 22: ((StarlinePlayActivity) target).onBidError(error);
                break;
            // Every kind other than 10, 18 and 22 lands here, so the target must implement
            // UpdateChecker.OnNoUpdateListener or the cast fails.
            default: UpdateChecker.onCheckError((UpdateChecker.OnNoUpdateListener) target, error);
                break;
        }
    }

    /**
     * kind is ignored here; the target must be MainActivity.
     */
    @Override
    public void onNoUpdate() {
        ((MainActivity) target).openFirstScreen();
    }
}
