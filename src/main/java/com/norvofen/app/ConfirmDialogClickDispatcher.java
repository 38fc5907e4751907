package com.norvofen.app;

import android.app.Dialog;
import android.view.View;

/**
 * Confirm button listener of the bid confirmation dialog. kind selects the screen, so it must
 * match the activity passed in, or the cast throws ClassCastException.
 */
public final class ConfirmDialogClickDispatcher implements View.OnClickListener {
    public final BaseActivity activity;
    public final int balanceBefore, total, kind;
    public final Dialog dialog;

    public ConfirmDialogClickDispatcher(BaseActivity activity, int balanceBefore, int total, Dialog dialog, int kind) {
        this.activity = activity;
        this.balanceBefore = balanceBefore;
        this.total = total;
        this.dialog = dialog;
        this.kind = kind;
    }

    /**
     * The balance and total captured when the dialog was built reach the screen's handler, which
     * checks them again before submitting.
     */
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 2:
                ((GroupJodiActivity) activity).onConfirmClick(balanceBefore, total, dialog, v);
                break;
            case 3:
                ((MotorActivity) activity).confirmSubmit(balanceBefore, total, dialog, v);
                break;
            case 6:
                ((RedBracketActivity) activity).onConfirmClicked(balanceBefore, total, dialog, v);
                break;
        }
    }
}
