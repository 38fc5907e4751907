/*
 * Receives Volley errors from bid submissions and hands them, with the bid and its progress
 * dialog, to the bid screen that kind names. The numbering is its own: 19 here means
 * TwoDigitPanelActivity, while in AppCallbackListener 19 means SinglePannaActivity. MotorActivity
 * has no case here; PendingRequestListener serves it. The context/intent constructor gives an
 * instance whose errors go nowhere.
 */
package com.norvofen.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class BidSubmitErrorListener implements Response.ErrorListener {
    public final int kind;
    /**
     * Typed as Context so both constructors can fill it; each branch casts it to its own screen
     * class.
     */
    public final Context activity;
    /**
     * Holds an Intent or a ProgressDialog depending on the constructor; the switch branches cast
     * it to ProgressDialog.
     */
    public final Object payload;
    /**
     * Set from the constructor's negative argument; false for the bid constructor.
     */
    public final boolean flag;
    /**
     * Null for the context/intent constructor.
     */
    public final BidBatch.Bid bid;

    /**
     * Sets kind to 0, which takes the default branch: the error goes to no screen.
     */
    public BidSubmitErrorListener(Context context, Intent intent, boolean negative) {
        kind = 0;
        activity = context;
        payload = intent;
        flag = negative;
        bid = null;
    }

    /**
     * bid is passed through as the handler's first argument, and the dialog is the second.
     */
    public BidSubmitErrorListener(BaseActivity activity, BidBatch.Bid bid, ProgressDialog progressDialog, int kind) {
        // kind must be one of the case labels 1 to 19, and activity must be that label's class, or
        // the cast fails when an error arrives.
        this.kind = kind;
        this.activity = activity;
        this.flag = false;
        this.bid = bid;
        // The dialog is kept in the shared payload field and cast back in each branch.
        this.payload = progressDialog;
    }

    // Forwards the error to the bid screen selected by kind
    @Override
    public void onErrorResponse(VolleyError error) {
        // Unlisted values, including the 0 of the context/intent constructor, which holds no
        // progress dialog, are ignored.
        switch (kind) {
            // The default label comes first, but its position does not change matching: the listed
            // cases are still chosen by value.
            default:
                break;
            case 19: ((TwoDigitPanelActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 1: ((ChoicePannaActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 2: ((DigitPanelActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 3: ((DoublePannaActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 4: ((DoublePannaBulkActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 5: ((GroupJodiActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 6: ((JodiBulkActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 7: ((JodiDigitsActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 8: ((OddEvenActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 9: ((PanelGroupActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 10: ((RedBracketActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 11: ((SangamActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 12: ((SingleBulkActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 13: ((SingleDigitActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 14: ((SinglePannaActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 15: ((SinglePannaBulkActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 16: ((SpDpTpActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 17: ((TriplePannaActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
            case 18: ((TriplePannaBulkActivity) activity).onBidError(bid, (ProgressDialog) payload, error);
                break;
        }
    }
}
