/*
 * Acts as the single date picker listener for six history screens. It passes the chosen date to
 * the activity given at construction, casting it to the screen type picked by an integer code.
 */
package com.norvofen.app;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/** Forwards date picker callbacks to the history activity selected by historyType. */
public final class DatePickerDispatcher implements DatePickerDialog.OnDateSetListener {
    public final int historyType;
    public final BaseActivity activity;

    public DatePickerDispatcher(BaseActivity activity, int historyType) {
        this.historyType = historyType;
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Codes 0 to 4 each name one screen, and any other value, negative ones included, goes to
        // StarlineWinHistoryActivity. The activity must really be of the type its code picks, or
        // the cast throws ClassCastException.
        switch (historyType) {
            case 0:
                ((GaliDisawarBidHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
            case 1:
                ((GaliWinHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
            case 2:
                ((GameBidHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
            case 3:
                ((GameWinHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
            case 4:
                ((StarlineBidHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
            default:
                ((StarlineWinHistoryActivity) activity).onDateSet(view, year, month, dayOfMonth);
                break;
        }
    }
}
