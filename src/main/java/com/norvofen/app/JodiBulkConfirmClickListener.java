package com.norvofen.app;

import android.app.Dialog;
import android.view.View;

/** Confirm button listener of JodiBulkActivity's bid confirmation dialog. kind is not read. */
public final class JodiBulkConfirmClickListener implements View.OnClickListener {
    public final JodiBulkActivity activity;
    public final Dialog dialog;
    public final int kind;

    public JodiBulkConfirmClickListener(JodiBulkActivity activity, Dialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        activity.onConfirmClicked(dialog, v);
    }
}
