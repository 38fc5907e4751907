/*
 * Turns a click into one call on Home, with the integer fixed at construction choosing the handler
 * and the clicked View passed straight through. One class thus serves many Home buttons, each
 * listener built with its own index.
 */
package com.norvofen.app;

import android.view.View;

/** Click listener dispatching to the Home screen's handlers by action index. */
public final class HomeClickListener implements View.OnClickListener {
    public final int action;
    public final Home home;
    public HomeClickListener(Home home, int action) {
        this.action = action;
        this.home = home;
    }
    @Override public final void onClick(View view) {
        // Indexes 0 to 18 each map to one handler; any other value, negative ones included, falls
        // to the default and calls onDrawerLogout.
        switch (action) {
            case 0: home.openDrawer(view); break;
            case 1: home.openLanguages(view); break;
            case 2: home.openChats(view); break;
            case 3: home.openStarline(view); break;
            case 4: home.openGaliDisawar(view); break;
            case 5: home.openGameRates(view); break;
            case 6: home.openCharts(view); break;
            case 7: home.closeDrawer(view); break;
            case 8: home.openGuessNumber(view); break;
            case 9: home.openCoinFlip(view); break;
            case 10: home.openMyBids(view); break;
            case 11: home.openFunds(view); break;
            case 12: home.openCasino(view); break;
            case 13: home.onDrawerAddFund(view); break;
            case 14: home.onDrawerWithdrawFund(view); break;
            case 15: home.onDrawerBidHistory(view); break;
            case 16: home.onDrawerWinHistory(view); break;
            case 17: home.onDrawerFunds(view); break;
            case 18: home.onDrawerMyBids(view); break;
            default: home.onDrawerLogout(view); break;
        }
    }
}
