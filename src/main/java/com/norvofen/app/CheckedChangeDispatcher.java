/*
 * Forwards each checked-change event to onNotificationsToggled on the activity it was built with,
 * choosing the cast by activityType.
 */
package com.norvofen.app;

import android.widget.CompoundButton;

/**
 * Routes checked-change events to the owning activity.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int activityType; // 0 = GaliDisawarActivity, otherwise StarlineActivity
    public final BaseActivity activity;

    public CheckedChangeDispatcher(BaseActivity activity, int activityType) {
        this.activityType = activityType;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any non-zero type casts to StarlineActivity. If the stored activity is not of the chosen
        // class, the cast throws ClassCastException when the switch is toggled.
        if (activityType != 0) {
            ((StarlineActivity) activity).onNotificationsToggled(buttonView, isChecked);
        } else {
            ((GaliDisawarActivity) activity).onNotificationsToggled(buttonView, isChecked);
        }
    }
}
