/*
 * Delivers the server's string reply to a bid submission back to the betting screen that sent it.
 * The index passed to the constructor names the concrete activity type. onResponse casts the
 * stored BaseActivity to that type and calls its onBidSubmitResponse. This class handles
 * successful replies only; it does not implement Response.ErrorListener.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.android.volley.Response;

public final class BidSubmitResponseListener implements Response.Listener<String> {
    public final ProgressDialog progressDialog;
    public final Dialog dialog;
    public final BidBatch.Bid bid;
    /**
     * index selects the target screen in onResponse. Values 0 to 17 each name one activity, and
     * every other value falls to the last branch.
     */
    public final int totalAmount, index;
    public final BaseActivity activity;

    /**
     * The index must match the runtime class of activity. If it does not, the cast in onResponse
     * throws ClassCastException when the reply arrives, not here.
     */
    public BidSubmitResponseListener(BaseActivity activity, BidBatch.Bid bid, ProgressDialog progressDialog, Dialog dialog, int totalAmount, int index) {
        this.index = index;
        this.activity = activity;
        this.bid = bid;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.totalAmount = totalAmount;
    }

    /**
     * All constructor values pass through unchanged. The bid, both dialogs and the total captured
     * at submit time reach the screen's handler.
     */
    @Override
    public final void onResponse(String response) {
        // Each case casts to a different activity class with the same handler signature. For
        // example, a DigitPanelActivity must be built with index 1, and a SangamActivity with
        // index 10.
        switch (index) {
            case 0 -> ((ChoicePannaActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 1 -> ((DigitPanelActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 2 -> ((DoublePannaActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 3 -> ((DoublePannaBulkActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 4 -> ((GroupJodiActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 5 -> ((JodiBulkActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 6 -> ((JodiDigitsActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 7 -> ((OddEvenActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 8 -> ((PanelGroupActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 9 -> ((RedBracketActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 10 -> ((SangamActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 11 -> ((SingleBulkActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 12 -> ((SingleDigitActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 13 -> ((SinglePannaActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 14 -> ((SinglePannaBulkActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 15 -> ((SpDpTpActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 16 -> ((TriplePannaActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            case 17 -> ((TriplePannaBulkActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
            // Any index outside 0 to 17, including a negative one, is sent to
            // TwoDigitPanelActivity. Any other screen reaching this branch fails the cast.
            default -> ((TwoDigitPanelActivity) activity).onBidSubmitResponse(bid, progressDialog, dialog, totalAmount, response);
        }
    }
}
