/*
 * Runs the casino hub and its games against the StandIn server under Robolectric. Each test logs
 * in with its own balance and checks both the screen and the server's wallet and transactions. The
 * hub test follows each card to the activity it starts, then opens a web game from the list and
 * checks the URL its WebView loads. The lottery test fills and edits a 13-number pick before
 * buying, and the AI guess tests pay a fee through a screen prepared by guessScreen(), then find
 * the fee again in the transactions.
 */
package com.norvofen.app;

import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The casino hub, its web games, Mega Lottery and the AI guess, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CasinoTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Wraps the checked exception so the call can run inside waitFor conditions.
     */
    static int serverBalance(String mobile) {
        try {
            return StandIn.state(mobile).getInt("wallet_balance");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tests read the entry at index 0 for the purchase or guess just made.
     */
    static JSONArray serverTransactions(String mobile) throws Exception {
        return StandIn.state(mobile).getJSONArray("transactions");
    }

    /** Lays the list out and returns the row at pos. */
    static View row(RecyclerView rv, int pos) {
        // Scrolling and then idling the main looper lays out a holder for pos;
        // findViewHolderForAdapterPosition gives null for a row that was never laid out.
        rv.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void hubCardsOpenGamesAndWebGameLoadsWithTokenAndMobile() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        Casino casino = StandIn.start(Casino.class, null);
        // The hub shows the login balance with a rupee sign and no decimals.
        assertEquals("₹1000", text(casino, R.id.tvWalletBalance));

        int[] cards = {R.id.cardLotteryBuy, R.id.cardSpinGame, R.id.cardDiceGame, R.id.cardMinesGame, R.id.cardScratchGame,
                R.id.chats};
        Class<?>[] games = {MegaLotteryActivity.class, SpinWheelActivity.class, DiceRollActivity.class,
                LuckyMinesActivity.class, ScratchCardActivity.class, ChatsActivity.class};
        // Each card must start its own screen, paired by index across the two arrays.
        for (int i = 0; i < cards.length; i++) {
            StandIn.click(casino, cards[i]);
            assertEquals(games[i].getName(), StandIn.nextStarted(casino).getComponent().getClassName());
        }

        RecyclerView rv = casino.findViewById(R.id.rvCasinoGames);
        // The game list fills from the server, so the test waits for all three rows.
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 3);
        View live = row(rv, 1);
        assertEquals("Teen Patti Table", text(live, R.id.tvGameName));
        // Row 1 is live and shows its live status; row 2 hides it.
        assertEquals(View.VISIBLE, live.findViewById(R.id.tvLiveStatus).getVisibility());
        assertEquals(View.GONE, row(rv, 2).findViewById(R.id.tvLiveStatus).getVisibility());

        row(rv, 1).findViewById(R.id.btnPlayNow).performClick();
        Intent open = StandIn.nextStarted(casino);
        // Play Now passes the game's https URL unchanged in the url extra.
        assertEquals("https://games.example/play/2", open.getStringExtra("url"));
        GameWebViewActivity web = StandIn.start(GameWebViewActivity.class, open);
        assertEquals("Teen Patti Table", text(web, R.id.tvTitle));
        String token = new SessionManager(StandIn.context()).getApiToken();
        // Over https the API token and the mobile are appended as query parameters.
        assertEquals("https://games.example/play/2?token=" + token + "&mobile=" + mobile,
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                ((WebView) web.findViewById(R.id.webView)).getSettings().getMixedContentMode());

        // Reuses the same intent with the URL switched to http, so only the scheme differs.
        open.putExtra("url", "http://games.example/play/2");
        WebView plain = StandIn.start(GameWebViewActivity.class, open).findViewById(R.id.webView);
        assertEquals("a page over plain http gets no token", "http://games.example/play/2",
                shadowOf(plain).getLastLoadedUrl());
    }

    @Test
    public void lotteryCapsAtThirteenRefusesTwelveAndBuysThirteen() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        MegaLotteryActivity a = StandIn.start(MegaLotteryActivity.class, null);
        RecyclerView rv = a.findViewById(R.id.rvNumbers);
        LotteryNumberAdapter adapter = (LotteryNumberAdapter) rv.getAdapter();

        StandIn.click(a, R.id.btnAutoPick);
        // Auto pick fills all 13 numbers.
        assertEquals("13 / 13 Selected", text(a, R.id.tvCountBadge));
        int picked = adapter.getSortedSelectedList().get(0);
        // Finds the lowest number not picked; rows sit at number - 1, e.g. number 5 at row 4.
        int free = 1;
        while (adapter.getSortedSelectedList().contains(free)) free++;
        // A 14th pick is ignored while 13 are selected.
        row(rv, free - 1).performClick();
        assertEquals(13, adapter.getSortedSelectedList().size());

        // Unpicking one number drops the count to 12, and buying is then refused with the count in
        // the toast.
        row(rv, picked - 1).performClick();
        assertEquals("12 / 13 Selected", text(a, R.id.tvCountBadge));
        StandIn.click(a, R.id.btnBuyTicket);
        assertEquals("Please select 13 lucky numbers (Selected: 12/13)!", ShadowToast.getTextOfLatestToast());

        // Picking the free number restores 13, and qty2 is chosen before buying.
        row(rv, free - 1).performClick();
        StandIn.click(a, R.id.qty2);
        StandIn.click(a, R.id.btnBuyTicket);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The stored balance drops from 1000 to 900 at once, while the server's balance is waited
        // for.
        assertEquals(900, new WalletManager(a).getWalletBalance());
        StandIn.waitFor(() -> serverBalance(mobile) == 900);
        JSONObject t = serverTransactions(mobile).getJSONObject(0);
        assertEquals("MEGA LOTTERY", t.getString("description"));
        // One ticket view appears in the container.
        assertEquals(1, ((android.widget.LinearLayout) a.findViewById(R.id.containerTickets)).getChildCount());
    }

    /** Picks the first market on offer and Single Digit; waits for the fee the stand-in sets. */
    private static GuessNumberActivity guessScreen() throws Exception {
        GuessNumberActivity a = StandIn.start(GuessNumberActivity.class, null);
        Spinner markets = a.findViewById(R.id.spinnerMarkets);
        // Waits until the market spinner has more than one entry, so position 1 exists to select.
        StandIn.waitFor(() -> markets.getAdapter().getCount() > 1);
        markets.setSelection(1);
        ((Spinner) a.findViewById(R.id.spinnerGameType)).setSelection(1);
        // The fee comes from the server, so the screen counts as ready only once ₹25 is shown.
        StandIn.waitFor(() -> "Guess fee: ₹25".equals(text(a, R.id.tvGuessFee)));
        return a;
    }

    @Test
    public void aiGuessPaysFeeShowsGuessAndSavesIt() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        GuessNumberActivity a = guessScreen();
        String market = ((Spinner) a.findViewById(R.id.spinnerMarkets)).getSelectedItem().toString();
        StandIn.click(a, R.id.btnGetGuess);
        // The fee comes off before the guess shows: 1000 - 25 = 975, displayed with two decimals.
        StandIn.waitForToast("₹25 deducted for the guess");
        assertEquals("₹ 975.00", text(a, R.id.tvBalance));

        // Runs two seconds of main-looper time before the result card must be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardResult).getVisibility());
        String guess = text(a, R.id.tvGuessedNumber);
        // The guess must be a single digit from 0 to 9.
        assertTrue(guess, guess.matches("[0-9]"));
        // Waits until the transaction at index 0 records the shown digit as its result.
        StandIn.waitFor(() -> {
            try {
                return guess.equals(serverTransactions(mobile).getJSONObject(0).optString("result"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject t = serverTransactions(mobile).getJSONObject(0);
        assertEquals(25, t.getInt("amount"));
        // The description starts with AI GUESS, the chosen market's name and the game type.
        assertTrue(t.getString("description"), t.getString("description").startsWith("AI GUESS " + market + " Single Digit"));
        assertEquals(975, serverBalance(mobile));
    }

    @Test
    public void aiGuessRefusedOnLowBalance() throws Exception {
        // 24 is one below the ₹25 fee, so the guess is refused and no transaction is written.
        String mobile = StandIn.loggedIn(24);
        GuessNumberActivity a = guessScreen();
        StandIn.click(a, R.id.btnGetGuess);
        assertEquals("Insufficient balance. Guess fee is ₹25.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverTransactions(mobile).length());
    }
}
