package com.norvofen.app;

import static com.norvofen.app.StarlineTest.betDigit;
import static com.norvofen.app.StandIn.row;
import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Gali Disawar from Home: the market list, a bid on a running market, and the closed-market refusals. */
@RunWith(RobolectricTestRunner.class)
public class GaliTest {

    // Seed markets of the stand-in, in list order: 201 closed with result 47, 202 closed without a
    // result, 203 running (204 is kept for the result tests).
    private static final int CLOSED_WITH_RESULT = 0, CLOSED_WAITING = 1, RUNNING = 2;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Starts Home and taps its Gali Disawar button, then starts the list with the exact intent
     * Home asked for, so the list sees whatever extras Home put on it.
     */
    private static GaliDisawarActivity gali() throws InterruptedException {
        Home home = StandIn.start(Home.class, null);
        StandIn.click(home, R.id.btnGaliDisawar);
        return StandIn.start(GaliDisawarActivity.class, StandIn.nextStarted(home));
    }

    @Test
    public void listShowsMarketsResultsRatesAndWallet() throws Exception {
        StandIn.loggedIn(640);
        GaliDisawarActivity list = gali();
        // Rows come in seed order, so index 0 is the closed market whose declared result is 47.
        View withResult = row(list, R.id.rvGaliMarkets, 4, CLOSED_WITH_RESULT);
        assertEquals("GALI MORNING", text(withResult, R.id.tvGameName));
        assertEquals("47", text(withResult, R.id.tvGameResult));
        assertEquals("CLOSED FOR TODAY", text(withResult, R.id.tvGameStatus));
        // A closed market with no declared result shows ** where the number would be.
        assertEquals("**", text(row(list, R.id.rvGaliMarkets, 4, CLOSED_WAITING), R.id.tvGameResult));
        View running = row(list, R.id.rvGaliMarkets, 4, RUNNING);
        assertEquals("RUNNING FOR TODAY", text(running, R.id.tvGameStatus));

        // Polls until the jodi rate reads 10 KA 950; the haruf rate and the ₹640 wallet after it
        // are then checked once, with no wait of their own.
        StandIn.waitFor(() -> text(list, R.id.tvJodiRate).equals("10 KA 950"));
        assertEquals("10 KA 95", text(list, R.id.tvHarufRate));
        assertEquals("₹640", text(list, R.id.tvWalletBalance));

        CompoundButton notifications = list.findViewById(R.id.switchNotifications);
        // Flips whatever state the switch starts in and picks the expected toast from the new
        // state, so the test passes from either starting value.
        notifications.setChecked(!notifications.isChecked());
        assertEquals(notifications.isChecked() ? "Notifications ON" : "Notifications OFF", ShadowToast.getTextOfLatestToast());

        // The play button on the running market starts the play screen with game_id 203 and
        // is_gali set to true.
        running.findViewById(R.id.ivPlayBtn).performClick();
        Intent market = StandIn.nextStarted(list);
        assertEquals(GaliDisawarPlayActivity.class.getName(), market.getComponent().getClassName());
        assertEquals(203, market.getIntExtra("game_id", -1));
        assertTrue(market.getBooleanExtra("is_gali", false));
    }

    @Test
    public void bidOnRunningMarketIsHeldAgainstItAndLowersTheWallet() throws Exception {
        String mobile = StandIn.loggedIn(300);
        GaliDisawarActivity list = gali();
        row(list, R.id.rvGaliMarkets, 4, RUNNING).findViewById(R.id.ivPlayBtn).performClick();
        GaliDisawarPlayActivity play = StandIn.start(GaliDisawarPlayActivity.class, StandIn.nextStarted(list));

        // Options are read by position: index 2 opens the jodi screen, and index 1 opens the
        // single-digit screen labelled RIGHT DIGIT for market 203.
        row(play, R.id.rvOptions, 3, 2).performClick();
        Intent jodi = StandIn.nextStarted(play);
        assertEquals(JodiDigitsActivity.class.getName(), jodi.getComponent().getClassName());
        assertTrue(jodi.getBooleanExtra("is_gali", false));
        row(play, R.id.rvOptions, 3, 1).performClick();
        Intent right = StandIn.nextStarted(play);
        assertEquals(SingleDigitActivity.class.getName(), right.getComponent().getClassName());
        assertEquals("RIGHT DIGIT", right.getStringExtra("option_name"));
        assertTrue(right.getBooleanExtra("is_gali", false));
        assertEquals(203, right.getIntExtra("game_id", -1));

        // Places 30 on digit 4; the screen finishing marks success. Worked: 300 - 30 leaves 270,
        // both on the device and on the server.
        SingleDigitActivity bid = betDigit(right, 4, 30);
        StandIn.waitFor(bid::isFinishing);
        assertEquals("Bids placed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(270, new WalletManager(bid).getWalletBalance());

        JSONObject state = StandIn.state(mobile);
        assertEquals(270, state.getInt("wallet_balance"));
        // Exactly one bid is held, of kind gali, with the number stored as a string and the amount
        // as an int.
        JSONArray bids = state.getJSONArray("bids");
        assertEquals(1, bids.length());
        JSONObject held = bids.getJSONObject(0);
        assertEquals("gali", held.getString("kind"));
        assertEquals(203, held.getInt("market_id"));
        assertEquals("RIGHT DIGIT", held.getString("bet_type"));
        assertEquals("4", held.getString("bet_number"));
        assertEquals(30, held.getInt("bet_amount"));
    }

    @Test
    public void closedMarketIsRefusedByTheAppAndByTheServer() throws Exception {
        String mobile = StandIn.loggedIn(300);
        GaliDisawarActivity list = gali();
        // Tapping the closed row itself, not its play button, gives a toast and starts nothing.
        row(list, R.id.rvGaliMarkets, 4, CLOSED_WITH_RESULT).performClick();
        assertEquals("Game closed for today", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A bid screen left open past the market's close: the stand-in refuses and keeps the wallet.
        Intent stale = new Intent().putExtra("game_id", 201).putExtra("game_name", "GALI MORNING")
                .putExtra("option_name", "LEFT DIGIT").putExtra("is_gali", true);
        // Builds the bid screen from a hand-made intent for closed market 201, because the list
        // never starts one for it.
        SingleDigitActivity bid = betDigit(stale, 4, 30);
        StandIn.waitForToast("Market is closed for today");
        // On refusal the screen stays open, the device and server wallets both stay at 300, and no
        // bid is stored.
        assertFalse(bid.isFinishing());
        assertEquals(300, new WalletManager(bid).getWalletBalance());
        JSONObject state = StandIn.state(mobile);
        assertEquals(300, state.getInt("wallet_balance"));
        assertEquals(0, state.getJSONArray("bids").length());
    }
}
