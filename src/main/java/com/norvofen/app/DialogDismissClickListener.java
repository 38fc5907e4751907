package com.norvofen.app;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel button listener of the bid confirmation dialog: dismisses the dialog. kind only names
 * the screen that built it and is not read.
 */
public final class DialogDismissClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DialogDismissClickListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
