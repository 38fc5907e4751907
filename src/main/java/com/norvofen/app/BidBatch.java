package com.norvofen.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies to the bids of one submission, which may come back in any order. A screen goes on
 * to its success (the new balance, less placedPoints, and finish) only when the last reply is in
 * and every bid was placed. When some failed, the last reply closes the progress dialog, the placed bids are taken
 * off the local balance and out of the list that confirming again sends, so that only the failed
 * ones are sent again, and refresh redraws the screen.
 */
final class BidBatch {

    private final Activity activity;
    private final List<?> bets;
    private final ProgressDialog pd;
    private final Runnable refresh;
    private final List<Object> placed = new ArrayList<>();
    private int pending;
    private int placedPoints;
    private boolean failed;

    BidBatch(Activity activity, List<?> bets, ProgressDialog pd, Runnable refresh) {
        this.activity = activity;
        this.bets = bets;
        this.pd = pd;
        this.refresh = refresh;
        pending = bets.size();
    }

    /** The reply slot of one bid of the list, worth points. */
    Bid bid(Object bet, String points) {
        return new Bid(bet, points);
    }

    final class Bid {
        private final Object bet;
        private final String points;

        private Bid(Object bet, String points) {
            this.bet = bet;
            this.points = points;
        }

        /** The points of the bids placed so far; when settle says all were placed, of them all. */
        int placedPoints() {
            return placedPoints;
        }

        /**
         * Counts this bid's reply. True only for the last reply of a submission whose bids were
         * all placed; the last reply of one with failures is dealt with here.
         */
        boolean settle(boolean ok) {
            if (ok) {
                placed.add(bet);
                try {
                    placedPoints += Integer.parseInt(points.trim());
                } catch (Exception ignore) { /* not counted */ }
            } else {
                failed = true;
            }
            if (--pending > 0) return false;
            if (!failed) return true;
            pd.dismiss();
            if (!placed.isEmpty()) {
                WalletManager wallet = new WalletManager(activity);
                wallet.setBalance(wallet.getWalletBalance() - placedPoints);
                bets.removeIf(b -> placed.stream().anyMatch(p -> p == b));
                Toast.makeText(activity, R.string.err_some_bids_failed, Toast.LENGTH_LONG).show();
                if (refresh != null) refresh.run();
            }
            return false;
        }
    }
}
