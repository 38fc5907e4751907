/*
 * Opens the Starline list from Home and checks the seeded slots by list index. A bid goes from the
 * running slot's play screen through every option screen and ends in a single-digit bid placed
 * with betDigit. The wallet the app shows is then compared with the user's state on the server.
 * Closed slots are checked three ways: the list's play button, a play screen started with a past
 * time, and a bid screen whose submit the server rejects. Each test logs in a new user, so the
 * server state it reads holds only that user's bids.
 */
package com.norvofen.app;

import static com.norvofen.app.StandIn.row;
import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starline from Home: the slot list, a bid on a running slot, and the closed-slot refusals. */
@RunWith(RobolectricTestRunner.class)
public class StarlineTest {

    // Seed slots of the stand-in, in list order: 101 and 102 closed with a result, 103 closed and
    // waiting, 104 the first running one (106 is kept for the result tests).
    private static final int CLOSED_WITH_RESULT = 0, CLOSED_WAITING = 2, RUNNING = 3;

    /**
     * Starts the StandIn server once for this class when nothing is listening yet.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Bets points on one digit in the single digit screen and confirms; returns the screen. */
    static SingleDigitActivity betDigit(Intent intent, int digit, int points) throws InterruptedException {
        SingleDigitActivity screen = StandIn.start(SingleDigitActivity.class, intent);
        // Waits for the ten digit rows and lays them out; the digit doubles as its adapter
        // position.
        View digitRow = row(screen, R.id.rvDigits, 10, digit);
        ((TextView) digitRow.findViewById(R.id.etPoints)).setText(String.valueOf(points));
        StandIn.click(screen, R.id.btnSubmit);
        // Submit only opens a confirmation dialog; the bid is sent from its confirm button.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnConfirmSubmit).performClick();
        return screen;
    }

    static StarlineActivity starline() throws InterruptedException {
        Home home = StandIn.start(Home.class, null);
        // Robolectric doesn't start the activity Home asks for, so the captured intent is started
        // by hand.
        StandIn.click(home, R.id.btnStarline);
        return StandIn.start(StarlineActivity.class, StandIn.nextStarted(home));
    }

    @Test
    public void listShowsSlotsResultsRatesAndWallet() throws Exception {
        StandIn.loggedIn(750);
        StarlineActivity list = starline();
        View withResult = row(list, R.id.rvTimeSlots, 6, CLOSED_WITH_RESULT);
        assertEquals("237 - 2", text(withResult, R.id.tvResult));
        assertEquals("Closed", text(withResult, R.id.tvStatus));
        // A closed slot without a result shows the same result text as a running one, so only
        // tvStatus tells them apart.
        View waiting = row(list, R.id.rvTimeSlots, 6, CLOSED_WAITING);
        assertEquals("Waiting…", text(waiting, R.id.tvResult));
        assertEquals("Closed", text(waiting, R.id.tvStatus));
        View running = row(list, R.id.rvTimeSlots, 6, RUNNING);
        assertEquals("Waiting…", text(running, R.id.tvResult));
        assertEquals("Running Now", text(running, R.id.tvStatus));

        // Rates fill in after the list, so the test waits for one rate label before reading the
        // others.
        StandIn.waitFor(() -> text(list, R.id.tvTriplePannaRate).equals("10 KA 10000"));
        assertEquals("10 KA 95", text(list, R.id.tvSingleDigitRate));
        assertEquals("10 KA 1500", text(list, R.id.tvSinglePannaRate));
        assertEquals("10 KA 3000", text(list, R.id.tvDoublePannaRate));
        assertEquals("₹750", text(list, R.id.tvWalletBalance));

        CompoundButton notifications = list.findViewById(R.id.switchNotifications);
        // Flipping the switch either way must toast the matching state.
        notifications.setChecked(!notifications.isChecked());
        assertEquals(notifications.isChecked() ? "Notifications on" : "Notifications off", ShadowToast.getTextOfLatestToast());

        StandIn.click(list, R.id.btnHistory);
        assertEquals(StarlineBidHistoryActivity.class.getName(), StandIn.nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void bidOnRunningSlotIsHeldAgainstItAndLowersTheWallet() throws Exception {
        String mobile = StandIn.loggedIn(500);
        StarlineActivity list = starline();
        row(list, R.id.rvTimeSlots, 6, RUNNING).findViewById(R.id.btnPlayGame).performClick();
        Intent slot = StandIn.nextStarted(list);
        assertEquals(StarlinePlayActivity.class.getName(), slot.getComponent().getClassName());
        // The running slot's play intent must carry its seeded game_id, 104.
        assertEquals(104, slot.getIntExtra("game_id", -1));

        StarlinePlayActivity play = StandIn.start(StarlinePlayActivity.class, slot);
        Class<?>[] screens = {SingleDigitActivity.class, SinglePannaActivity.class, DoublePannaActivity.class, TriplePannaActivity.class};
        Intent bidScreen = null;
        // Walks the options from last to first, so after the loop bidScreen holds the single-digit
        // intent used below.
        for (int i = screens.length - 1; i >= 0; i--) {
            row(play, R.id.rvOptions, 4, i).performClick();
            bidScreen = StandIn.nextStarted(play);
            assertEquals(screens[i].getName(), bidScreen.getComponent().getClassName());
            // Every option screen must get is_starline true and the slot's game_id.
            assertTrue(bidScreen.getBooleanExtra("is_starline", false));
            assertEquals(104, bidScreen.getIntExtra("game_id", -1));
        }

        SingleDigitActivity bid = betDigit(bidScreen, 7, 20);
        // A successful bid finishes the screen, so waiting on isFinishing covers the server round
        // trip.
        StandIn.waitFor(bid::isFinishing);
        assertEquals("Bids placed successfully", ShadowToast.getTextOfLatestToast());
        // 20 points from 500 leaves 480, on the device and at the server.
        assertEquals(480, new WalletManager(bid).getWalletBalance());

        // The server must hold exactly one bid: a starline bid on market 104, with the digit
        // stored as the string "7".
        JSONObject state = StandIn.state(mobile);
        assertEquals(480, state.getInt("wallet_balance"));
        JSONArray bids = state.getJSONArray("bids");
        assertEquals(1, bids.length());
        JSONObject held = bids.getJSONObject(0);
        assertEquals("starline", held.getString("kind"));
        assertEquals(104, held.getInt("market_id"));
        assertEquals("7", held.getString("digit"));
        assertEquals(20, held.getInt("bet_amount"));
        assertEquals("SINGLE DIGIT", held.getString("bet_type"));
    }

    @Test
    public void closedSlotIsRefusedByTheAppAndByTheServer() throws Exception {
        String mobile = StandIn.loggedIn(500);
        StarlineActivity list = starline();
        View closed = row(list, R.id.rvTimeSlots, 6, CLOSED_WITH_RESULT);
        String closedTime = text(closed, R.id.tvTime);
        closed.findViewById(R.id.btnPlayGame).performClick();
        // The app refuses on its own: a toast, and no activity started.
        assertEquals("This game is closed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A slot whose time has passed while its play screen was on the way shows no options.
        Intent late = new Intent().putExtra("game_id", 101).putExtra("open_time", closedTime);
        // Passes the closed slot's shown time as open_time, so the play screen sees that time as
        // already passed.
        StarlinePlayActivity play = StandIn.start(StarlinePlayActivity.class, late);
        View options = play.findViewById(R.id.rvOptions);
        assertEquals(View.GONE, options.getVisibility());
        ViewGroup parent = (ViewGroup) options.getParent();
        // The closed label is expected as the last child of the options list's parent.
        TextView label = (TextView) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals("Game closed for today", label.getText().toString());

        // A bid screen left open past the slot's time: the stand-in refuses and keeps the wallet.
        Intent stale = new Intent().putExtra("game_id", 101).putExtra("game_name", "STARLINE " + closedTime)
                .putExtra("option_name", "SINGLE DIGIT").putExtra("open_time", closedTime)
                .putExtra("close_time", closedTime).putExtra("is_starline", true);
        // Bids 50 on digit 3 for closed slot 101; this time the request reaches the server.
        SingleDigitActivity bid = betDigit(stale, 3, 50);
        StandIn.waitForToast("Market is closed for today");
        // A refused bid leaves the screen open and the wallet at 500 on both sides, with no bid
        // stored.
        assertFalse(bid.isFinishing());
        assertEquals(500, new WalletManager(bid).getWalletBalance());
        JSONObject state = StandIn.state(mobile);
        assertEquals(500, state.getInt("wallet_balance"));
        assertEquals(0, state.getJSONArray("bids").length());
    }
}
