/*
 * Forwards a dialog button click to UpdateChecker. Mode 0 casts target to Activity for the
 * download handler, and any other mode casts it to OnNoUpdateListener for the "later" handler,
 * passing the dialog and button along.
 */
package com.norvofen.app;

import android.app.Activity;
import android.content.DialogInterface;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public UpdateDialogClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            UpdateChecker.handleLaterDialogClick((UpdateChecker.OnNoUpdateListener) target, dialog, which);
        } else {
            UpdateChecker.handleDownloadDialogClick((Activity) target, dialog, which);
        }
    }
}
