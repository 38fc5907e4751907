package com.norvofen.app;

import android.view.View;

/** Click listener dispatching to the Home screen's handlers by action index. */
public final class HomeClickListener implements View.OnClickListener {
    /**
     * Index into the switch below. The mapping is fixed, so changing a case or the index a caller
     * passes changes which Home handler runs.
     */
    public final int action;
    public final Home home;
    public HomeClickListener(Home home, int action) {
        this.action = action;
        this.home = home;
    }
    @Override public final void onClick(View view) {
        switch (action) {
            case 0: home._lambda$setupDrawerClickListeners$1(view); break;
            case 1: home._lambda$setupClickListeners$19(view); break;
            case 2: home._lambda$setupClickListeners$29(view); break;
            case 3: home._lambda$setupClickListeners$20(view); break;
            case 4: home._lambda$setupClickListeners$21(view); break;
            case 5: home._lambda$setupClickListeners$22(view); break;
            case 6: home._lambda$setupClickListeners$23(view); break;
            case 7: home._lambda$setupDrawerClickListeners$2(view); break;
            case 8: home._lambda$setupClickListeners$24(view); break;
            case 9: home._lambda$setupClickListeners$25(view); break;
            case 10: home._lambda$setupClickListeners$26(view); break;
            case 11: home._lambda$setupClickListeners$27(view); break;
            case 12: home._lambda$setupClickListeners$28(view); break;
            case 13: home._lambda$setupDrawerClickListeners$3(view); break;
            case 14: home._lambda$setupDrawerClickListeners$4(view); break;
            case 15: home._lambda$setupDrawerClickListeners$5(view); break;
            case 16: home._lambda$setupDrawerClickListeners$6(view); break;
            case 17: home._lambda$setupDrawerClickListeners$7(view); break;
            case 18: home._lambda$setupDrawerClickListeners$8(view); break;
            // Any action not listed above, including 19, reaches this handler.
            default: home._lambda$setupDrawerClickListeners$9(view); break;
        }
    }
}
