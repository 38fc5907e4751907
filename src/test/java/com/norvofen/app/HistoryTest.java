package com.norvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bid and win histories of the three markets, their date and paging, and the wallet histories. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Places a bid of the logged-in user as the bid screens do: a form POST to the stand-in's place_* endpoint. */
    private static void bid(String endpoint, String... keyValues) throws Exception {
        // copyOf grows the array by two null slots. These are filled with the mobile key and the
        // session's mobile, so the form stays a flat key, value, key, value list.
        String[] form = Arrays.copyOf(keyValues, keyValues.length + 2);
        form[keyValues.length] = "mobile";
        form[keyValues.length + 1] = new SessionManager(StandIn.context()).getMobile();
        // The endpoint name becomes the file name of the .php path, for example place_bid.
        StandIn.call("https://bets.example/api/" + endpoint + ".php", form);
    }

    /** Each row of a list as the adapter binds it: the texts of its TextViews with an id, joined by "|". */
    static List<String> rows(Activity a, int listId) {
        RecyclerView rv = a.findViewById(listId);
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is bound for each position, so every row's text is read whether or not
            // the RecyclerView has laid that row out.
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            out.add(texts(h.itemView));
        }
        return out;
    }

    private static String texts(View v) {
        // A TextView with no id adds nothing, which keeps static labels out of the row string. One
        // with an id adds its text and a "|", so two fields give "A|B|". Buttons count here, being
        // TextViews.
        if (v instanceof TextView) return v.getId() == View.NO_ID ? "" : ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // ViewGroups are walked depth-first in child order; any other view adds "".
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Waits for at least the expected number of rows, then reads them again. The result can
     * therefore hold more rows than expected, and callers that care check the size themselves.
     */
    private static <T extends Activity> List<String> loaded(Class<T> cls, int expected) throws Exception {
        T a = StandIn.start(cls, null);
        StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() >= expected);
        return rows(a, R.id.rvBidHistory);
    }

    /**
     * Market 5 is sent as MORNING PEARL and any other market as EVENING GOLD; the rows asserted
     * below show these names.
     */
    private static void mainBid(String market, String number, String amount, String session) throws Exception {
        bid("place_bid", "game_id", market, "game_name", market.equals("5") ? "MORNING PEARL" : "EVENING GOLD",
                "bet_type", "SINGLE DIGIT", "bet_number", number, "bet_amount", amount, "session", session, "game_type", "main");
    }

    /**
     * Always stakes 10 in the open session; 204 is sent as DISAWAR LATE and any other market as
     * GALI NIGHT.
     */
    private static void galiBid(String market, String type, String number) throws Exception {
        bid("place_gali_disawar_bid", "game_id", market, "game_name", market.equals("204") ? "DISAWAR LATE" : "GALI NIGHT",
                "bet_type", type, "bet_number", number, "bet_amount", "10", "session", "open", "game_type", "gali");
    }

    @Test
    public void mainBidsShowTheirStatusAndTheWinShowsInWinHistory() throws Exception {
        // Worked: stakes of 10, 20 and 30 take 60 from 1000, and the 10 on digit 1 then wins 95,
        // so the server ends at 1035.
        String mobile = StandIn.loggedIn(1000);
        mainBid("5", "1", "10", "open");
        mainBid("5", "2", "20", "open");
        mainBid("5", "7", "30", "close");
        StandIn.admin("declare_result", "kind", "main", "id", "5", "result", "128-1");

        List<String> bids = loaded(GameBidHistoryActivity.class, 3);
        // Newest first: the close-session bid stays PENDING after this result, digit 2 loses and
        // digit 1 wins.
        assertTrue(bids.get(0), bids.get(0).startsWith("MORNING PEARL|PENDING|7|₹30|SINGLE DIGIT|CLOSE|"));
        assertTrue(bids.get(1), bids.get(1).startsWith("MORNING PEARL|LOSS|2|₹20|SINGLE DIGIT|OPEN|"));
        assertTrue(bids.get(2), bids.get(2).startsWith("MORNING PEARL|WIN ₹95|1|₹10|SINGLE DIGIT|OPEN|"));
        List<String> wins = loaded(GameWinHistoryActivity.class, 1);
        assertEquals(1, wins.size());
        // The win history binds its row to the same text as the winning bid's row in the bid
        // history.
        assertEquals(bids.get(2), wins.get(0));
        assertEquals(1000 - 60 + 95, StandIn.state(mobile).getInt("wallet_balance"));
    }

    @Test
    public void starlineBidsShowTheirStatusAndTheWinShowsInWinHistory() throws Exception {
        StandIn.loggedIn(1000);
        // Starline bids use their own keys: bid_type, points, and digit or panna.
        bid("place_starline_bid", "game_id", "106", "bid_type", "single_digit", "points", "10", "digit", "2");
        bid("place_starline_bid", "game_id", "106", "bid_type", "single_digit", "points", "10", "digit", "5");
        bid("place_starline_bid", "game_id", "105", "bid_type", "single_panna", "points", "10", "panna", "123");
        StandIn.admin("declare_result", "kind", "starline", "id", "106", "result", "237-2");

        List<String> bids = loaded(StarlineBidHistoryActivity.class, 3);
        // Starline rows show points without ₹ and --- in the session slot, and the market name
        // ends in a time with AM or PM.
        assertTrue(bids.get(0), bids.get(0).matches("STARLINE .* [AP]M\\|PENDING\\|123\\|10\\|single_panna\\|---\\|.*"));
        assertTrue(bids.get(1), bids.get(1).matches("STARLINE .*\\|LOSS\\|5\\|10\\|single_digit\\|---\\|.*"));
        assertTrue(bids.get(2), bids.get(2).matches("STARLINE .*\\|WIN ₹95\\|2\\|10\\|single_digit\\|---\\|.*"));
        assertEquals(List.of(bids.get(2)), loaded(StarlineWinHistoryActivity.class, 1));
    }

    @Test
    public void galiBidsShowTheirStatusAndTheWinShowsInWinHistory() throws Exception {
        StandIn.loggedIn(1000);
        // Only market 204 gets a result, so the bid on 203 stays PENDING; the jodi stake of 10
        // shows WIN ₹950.
        galiBid("204", "JODI DIGITS", "47");
        galiBid("204", "LEFT DIGIT", "5");
        galiBid("203", "RIGHT DIGIT", "2");
        StandIn.admin("declare_result", "kind", "gali", "id", "204", "result", "47");

        List<String> bids = loaded(GaliDisawarBidHistoryActivity.class, 3);
        assertTrue(bids.get(0), bids.get(0).startsWith("GALI NIGHT|PENDING|2|10|RIGHT DIGIT|OPEN|"));
        assertTrue(bids.get(1), bids.get(1).startsWith("DISAWAR LATE|LOSS|5|10|LEFT DIGIT|OPEN|"));
        assertTrue(bids.get(2), bids.get(2).startsWith("DISAWAR LATE|WIN ₹950|47|10|JODI DIGITS|OPEN|"));
        assertEquals(List.of(bids.get(2)), loaded(GaliWinHistoryActivity.class, 1));
    }

    /** Picks a date in the screen's date picker as the user does. */
    private static void pickDate(Activity a, Calendar day) {
        StandIn.click(a, R.id.btnSelectDate);
        // The tap opens a DatePickerDialog, taken as the latest dialog shown. Calendar.MONTH is
        // zero-based, as updateDate expects, and the positive button confirms the choice.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anotherDateReloadsTheHistory() throws Exception {
        StandIn.loggedIn(100);
        mainBid("5", "1", "10", "open");
        galiBid("204", "JODI DIGITS", "47");
        StandIn.admin("declare_result", "kind", "main", "id", "5", "result", "128-1");
        StandIn.admin("declare_result", "kind", "gali", "id", "204", "result", "47");
        // One day before the device clock, shown in the screen's label in yyyy-MM-dd form.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String shown = "Date: " + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(yesterday.getTime());
        // Each of these screens holds exactly one row today: the main bid, the main win, and the
        // gali jodi win.
        for (Class<? extends Activity> cls : List.of(GameBidHistoryActivity.class, GameWinHistoryActivity.class,
                GaliWinHistoryActivity.class)) {
            Activity a = StandIn.start(cls, null);
            StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() == 1);
            pickDate(a, yesterday); // and, while that page is in flight, back to today
            pickDate(a, Calendar.getInstance());
            StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() == 1);
            // The row must still be there half a second later, so a late reply for yesterday's
            // page must not overwrite today's list.
            Thread.sleep(500);
            StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() == 1);
            // Cleared so that the wait below sees only the toast from the empty load for
            // yesterday.
            ShadowToast.reset();
            pickDate(a, yesterday);
            StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Yesterday has no rows, and the label still moves to the picked date.
            assertEquals(0, rows(a, R.id.rvBidHistory).size());
            assertEquals(shown, ((TextView) a.findViewById(R.id.tvSelectedDate)).getText().toString());
            pickDate(a, Calendar.getInstance());
            StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() == 1);
        }
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        StandIn.loggedIn(100);
        // Worked: 51 bids on market 3 with digits 0 to 9 repeating. The bid with i = 0 is the
        // oldest, so it lands at index 50 with digit 0 and ₹1.
        for (int i = 0; i < 51; i++) mainBid("3", String.valueOf(i % 10), "1", "close");
        GameBidHistoryActivity a = StandIn.start(GameBidHistoryActivity.class, null);
        RecyclerView rv = a.findViewById(R.id.rvBidHistory);
        // The first page stops at 50 of the 51 rows.
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 50);
        // The server fails the next history request, so the scroll to the end gets an error toast
        // and no new rows.
        StandIn.admin("fail_next", "endpoint", "get_bid_history");
        ShadowToast.reset();
        rv.scrollBy(0, 100000);
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Scrolling up and back down triggers the end-of-list load again for the same page.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 100000); // the failed page is asked for again
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == 51);
        assertTrue(rows(a, R.id.rvBidHistory).get(50).startsWith("EVENING GOLD|PENDING|0|₹1|"));
    }

    @Test
    public void aWinOnALaterPageIsLoadedWhenTheFirstPagesHoldTooFewToScroll() throws Exception {
        StandIn.loggedIn(100);
        mainBid("5", "1", "10", "open");
        StandIn.admin("declare_result", "kind", "main", "id", "5", "result", "128-1");
        // Worked: the winning bid is placed first, so newest first it is the 51st of 51 bids,
        // beyond a first page of 50. The win screen must reach it without any scroll.
        for (int i = 0; i < 50; i++) mainBid("3", String.valueOf(i % 10), "1", "close");
        GameWinHistoryActivity a = StandIn.start(GameWinHistoryActivity.class, null);
        StandIn.waitFor(() -> rows(a, R.id.rvBidHistory).size() == 1);
        assertTrue(rows(a, R.id.rvBidHistory).get(0).startsWith("MORNING PEARL|"));
    }

    /** Records a wallet transaction as the games do and waits until the stand-in has it. */
    private static void recordAsAGame(boolean credit, int amount, String description) throws Exception {
        // A one-slot array lets the callback lambda set a flag that the waiting test reads.
        boolean[] done = new boolean[1];
        WalletManager wallet = new WalletManager(StandIn.context());
        if (credit) wallet.addBalanceServer(StandIn.context(), amount, description, b -> done[0] = true);
        else wallet.deductBalanceServer(StandIn.context(), amount, description, b -> done[0] = true);
        StandIn.waitFor(() -> done[0]);
    }

    @Test
    public void lotteryAndMiniGameHistoriesShowTheirRecords() throws Exception {
        StandIn.loggedIn(500);
        // Worked: 500 - 50 = 450 after the lottery, then 430 after the coin flip, then 470 after
        // the dice credit. Each row shows the balance after that record.
        recordAsAGame(false, 50, "CASINO LOTTERY");
        recordAsAGame(false, 20, "COIN FLIP");
        recordAsAGame(true, 40, "DICE ROLL BONUS");

        LotteryHistoryActivity lottery = StandIn.start(LotteryHistoryActivity.class, null);
        StandIn.waitFor(() -> rows(lottery, R.id.rvTransactions).size() == 1);
        // The lottery screen lists only the CASINO LOTTERY record; the mini-games screen lists the
        // other two, newest first.
        assertTrue(rows(lottery, R.id.rvTransactions).get(0).matches("CASINO LOTTERY\\|- ₹50\\|.*\\|DEBIT\\|Balance: ₹450\\|"));
        LuckyGamesHistoryActivity games = StandIn.start(LuckyGamesHistoryActivity.class, null);
        StandIn.waitFor(() -> rows(games, R.id.rvTransactions).size() == 2);
        List<String> shown = rows(games, R.id.rvTransactions);
        assertTrue(shown.get(0), shown.get(0).matches("DICE ROLL BONUS\\|\\+ ₹40\\|.*\\|CREDIT\\|Balance: ₹470\\|"));
        assertTrue(shown.get(1), shown.get(1).matches("COIN FLIP\\|- ₹20\\|.*\\|DEBIT\\|Balance: ₹430\\|"));
    }

    @Test
    public void myBidsShowsTheBalanceAndOpensEachHistoryAndTab() throws Exception {
        StandIn.loggedIn(750);
        MyBidsActivity a = StandIn.start(MyBidsActivity.class, null);
        assertEquals("₹750", ((TextView) a.findViewById(R.id.tvWalletBalance)).getText().toString());
        // ids and screens are parallel lists: the i-th card must start the i-th screen, so
        // passbook must start Casino.
        int[] ids = {R.id.cardGameBidHistory, R.id.cardStarlineBidHistory, R.id.cardGaliDisawarBidHistory,
                R.id.cardGameWinHistory, R.id.cardStarlineWinHistory, R.id.cardGaliWinHistory, R.id.cardLotteryHistory,
                R.id.cardMiniGamesHistory, R.id.passbook, R.id.funds, R.id.chats, R.id.home};
        List<Class<?>> screens = List.of(GameBidHistoryActivity.class, StarlineBidHistoryActivity.class,
                GaliDisawarBidHistoryActivity.class, GameWinHistoryActivity.class, StarlineWinHistoryActivity.class,
                GaliWinHistoryActivity.class, LotteryHistoryActivity.class, LuckyGamesHistoryActivity.class, Casino.class,
                FundsActivity.class, ChatsActivity.class, Home.class);
        Intent next = null;
        for (int i = 0; i < ids.length; i++) {
            StandIn.click(a, ids[i]);
            next = StandIn.nextStarted(a);
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
        }
        // Only the last tap, home, is checked for FLAG_ACTIVITY_CLEAR_TOP and for the screen
        // finishing.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && a.isFinishing());
        // Tapping this screen's own tab gives a toast.
        StandIn.click(a, R.id.my_bids);
        StandIn.waitForToast("You are already on History");
    }
}
