package com.norvofen.app;

import android.app.Dialog;
import android.view.View;

/**
 * Confirm button listener of JodiDigitsActivity's bid confirmation dialog. The total captured
 * when the dialog was built is passed on unchanged. kind is not read.
 */
public final class JodiDigitsConfirmClickListener implements View.OnClickListener {
    public final JodiDigitsActivity activity;
    public final int total;
    public final Dialog dialog;
    public final int kind;

    public JodiDigitsConfirmClickListener(JodiDigitsActivity activity, int total, Dialog dialog, int kind) {
        this.activity = activity;
        this.total = total;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        activity.onConfirmClicked(total, dialog, v);
    }
}
