/*
 * Drives each main-market bid screen end to end under Robolectric against the StandIn server. A
 * test builds GamePlayActivity for a market, using the extras taken from the server's
 * get_main_games rows. It then taps an option row bound by the list's own adapter and starts
 * whichever screen the resulting intent names. Entries are typed and one is removed, then submit()
 * confirms them while the server fails the first place_bid; it checks the retry, the server's
 * bids, wallet and session, and returns the sorted bet numbers. The last group checks the refusals
 * the screens make before or after sending: market state, balance, minimum points, panna validity
 * and the open-time cutoff.
 */
package com.norvofen.app;

import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Main-market play: GamePlayActivity's options open each bid screen through GameOptionAdapter; bets
 * entered there (one removed through the list's remove button), confirmed in dialog_bid_confirm and
 * submitted reach place_bid.php. Market 2 of the stand-in is after its open time (bets go as CLOSE),
 * markets 3 and 4 before it (bets go as OPEN), market 1 is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class BidsTest {

    /**
     * Starting balance for every login; submit() measures deductions against it, e.g. 10000 less a
     * total of 50 must leave 9950 on both server and device.
     */
    private static final int WALLET = 10000;
    /**
     * Mobile of the account logged in before the current test; bids() and submit() read that
     * account's server state through it.
     */
    private String mobile;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once per class, so the server is up before any test logs in or calls its API.
        StandIn.ensureRunning();
    }

    @Before
    public void login() throws Exception {
        // Logs in anew before every test with the full WALLET balance and keeps the returned
        // mobile for the state queries.
        mobile = StandIn.loggedIn(WALLET);
    }

    // ---------------------------------------------------------------- helpers

    /** The stand-in's row of a main market, as Home reads it. */
    private static JSONObject marketRow(int id) throws Exception {
        // Fetches the market list on each call, so the names and times used are the ones the
        // server reports.
        JSONArray rows = StandIn.call("https://app.example/api/get_main_games.php").getJSONArray("data");
        // The loop has no bound: an id absent from the data makes getJSONObject throw once r
        // passes the array's end, failing the test instead of returning null.
        for (int r = 0; ; r++) if (rows.getJSONObject(r).getInt("id") == id) return rows.getJSONObject(r);
    }

    /** GamePlayActivity for a stand-in main market, with the extras Home's GameAdapter gives. */
    private static GamePlayActivity market(int id) throws Exception {
        JSONObject m = marketRow(id);
        // Passes is_gali false and the row's own name and times, so the screen judges open or
        // closed from the same times the server holds.
        return StandIn.start(GamePlayActivity.class, new Intent().putExtra("is_gali", false).putExtra("game_id", id)
                .putExtra("game_name", m.getString("name")).putExtra("open_time", m.getString("open_time"))
                .putExtra("close_time", m.getString("close_time")));
    }

    /** A row of the list, made and bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static View row(RecyclerView rv, int position) {
        // The adapter creates and binds a fresh holder directly, so a row exists without the
        // RecyclerView ever being laid out.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    /**
     * Binds every position in turn and reads its name; the order follows the adapter, which
     * marketStateFiltersOptions compares with a fixed list.
     */
    private static List<String> options(GamePlayActivity gp) {
        RecyclerView rv = gp.findViewById(R.id.rvOptions);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(text(row(rv, i), R.id.tvName));
        }
        return names;
    }

    /** Taps the option in GamePlayActivity and starts the screen it asks for, with its extras. */
    private static <T extends Activity> T open(int market, String option, Class<T> screen) throws Exception {
        GamePlayActivity gp = market(market);
        // The option is located by its displayed name, so a test only reaches screens the market
        // actually lists.
        row(gp.findViewById(R.id.rvOptions), options(gp).indexOf(option)).performClick();
        // The click only asks for an activity; Robolectric records the intent without starting it,
        // so it is fetched here and launched with the same extras.
        Intent next = shadowOf(gp).getNextStartedActivity();
        // Fails if the option routes to a different screen class than the test expects.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return StandIn.start(screen, next);
    }

    /** Types the texts into the fields (id, text pairs), then taps the button. */
    private static void add(Activity a, int button, Object... idText) {
        // idText alternates view id and text, e.g. (etJodiDigit, "12", etJodiPoints, "15") fills
        // two fields; an odd length throws on idText[i + 1].
        for (int i = 0; i < idText.length; i += 2) StandIn.type(a, (Integer) idText[i], (String) idText[i + 1]);
        StandIn.click(a, button);
    }

    private static void remove(Activity a, int list, int position) {
        // Clicks btnRemove on a holder freshly bound by the screen's own adapter for that
        // position.
        row(a.findViewById(list), position).findViewById(R.id.btnRemove).performClick();
    }

    /**
     * Wraps the checked exception so bids() can be called inside loops and assertions.
     */
    private JSONArray bids() {
        try {
            return StandIn.state(mobile).getJSONArray("bids");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Submits and confirms in dialog_bid_confirm, with the stand-in failing the first bet to come
     * in: the screen stays, with the placed bets taken off its balance and its list, and confirming
     * again sends the failed bet alone; then waits for the screen to close. Checks that the stand-in holds n
     * bids of this market, option and session and the wallet less total, and that the screen
     * stored that balance. Returns the bet numbers, sorted.
     */
    private String submit(Activity a, int market, String option, int n, int total) throws Exception {
        // Opens dialog_bid_confirm, whose total must equal the expected sum before anything is
        // sent.
        StandIn.click(a, R.id.btnSubmit);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(total), ((TextView) d.findViewById(R.id.tvDialogTotalAmount)).getText().toString());
        // Armed after the dialog opens and before confirming, so the first place_bid of this
        // submission is the one that fails.
        StandIn.admin("fail_next", "endpoint", "place_bid");
        d.findViewById(R.id.btnConfirmSubmit).performClick();
        // The latest dialog after confirming is the progress one; once it hides, the round of
        // requests has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        StandIn.waitFor(() -> !progress.isShowing());
        // A partial failure must leave the screen open.
        assertFalse(a.isFinishing());
        int placed = 0;
        // Sums what the server accepted this round; each call to bids() fetches the state again.
        for (int i = 0; i < bids().length(); i++) placed += bids().getJSONObject(i).getInt("bet_amount");
        // Exactly one bet, the failed one, is missing on the server.
        assertEquals(n - 1, bids().length());
        // The device's stored balance must already reflect only the accepted bets, not the whole
        // total.
        assertEquals(WALLET - placed, new WalletManager(a).getWalletBalance());
        StandIn.click(a, R.id.btnSubmit); // the screen, too, holds only the failed bet now
        Dialog again = ShadowDialog.getLatestDialog();
        // The new dialog shows only what is left, total - placed; e.g. in single, 50 - 20 = 30 if
        // the 20 bet was the one accepted.
        assertEquals(String.valueOf(total - placed), ((TextView) again.findViewById(R.id.tvDialogTotalAmount)).getText().toString());
        // If the first dialog is still up, the new one is cancelled and the first is confirmed
        // again; otherwise the new one is used. Either way one confirm is sent for the retry.
        if (d.isShowing()) again.findViewById(R.id.btnCancel).performClick();
        else d = again;
        d.findViewById(R.id.btnConfirmSubmit).performClick();
        // A fully successful submission closes the screen.
        StandIn.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.bids_placed_success), ShadowToast.getTextOfLatestToast());
        JSONArray bids = bids();
        assertEquals(n, bids.length());
        // Server and device must both come to the wallet less the whole total, so the retried bet
        // was charged once.
        assertEquals(WALLET - total, StandIn.state(mobile).getInt("wallet_balance"));
        assertEquals(WALLET - total, new WalletManager(a).getWalletBalance());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JSONObject b = bids.getJSONObject(i);
            assertEquals(market, b.getInt("market_id"));
            assertEquals(option, b.getString("bet_type"));
            // The expected session follows from the market id alone, since the markets used here
            // have fixed times relative to now.
            assertEquals(market == 2 ? "CLOSE" : "OPEN", b.getString("session"));
            numbers.add(b.getString("bet_number"));
        }
        // Sorted so tests compare a fixed string whatever order the server stored the bets in.
        Collections.sort(numbers);
        return String.join(",", numbers);
    }

    // ---------------------------------------------------------------- one test a bid type

    @Test
    public void single() throws Exception {
        // Market 2 is past its open time, so this also checks that SINGLE is still offered there.
        SingleDigitActivity a = open(2, "SINGLE", SingleDigitActivity.class);
        RecyclerView rv = a.findViewById(R.id.rvDigits);
        // Idling the main looper lays the digit list out, so holders exist for positions 1 and 2.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etPoints)).setText("20");
        ((EditText) rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.etPoints)).setText("30");
        // Points on digits 1 and 2 give 20 + 30 = 50, and the bet numbers come back as 1,2.
        assertEquals("50", text(a, R.id.tvTotalPoints));
        assertEquals("1,2", submit(a, 2, "SINGLE", 2, 50));
    }

    @Test
    public void singleBulkDigits() throws Exception {
        SingleBulkActivity a = open(2, "SINGLE BULK DIGITS", SingleBulkActivity.class);
        StandIn.type(a, R.id.etBulkPoints, "10");
        // With 10 points a tap, 4 is tapped twice and 7 and 9 once each, then 9 is long-pressed;
        // the total must be 30 over bets on 4 and 7 alone.
        for (int id : new int[]{R.id.layout_4, R.id.layout_4, R.id.layout_7, R.id.layout_9}) StandIn.click(a, id);
        a.findViewById(R.id.layout_9).performLongClick();
        assertEquals("30", text(a, R.id.tvTotalPoints));
        assertEquals("4,7", submit(a, 2, "SINGLE BULK DIGITS", 2, 30));
    }

    @Test
    public void jodiDigits() throws Exception {
        JodiDigitsActivity a = open(3, "JODI DIGITS", JodiDigitsActivity.class);
        // Three jodis of 15 are added; removing row 0 drops 56, the last added, so new entries are
        // listed first, leaving 2 × 15 = 30.
        for (String j : new String[]{"12", "34", "56"}) add(a, R.id.btnAddMore, R.id.etJodiDigit, j, R.id.etJodiPoints, "15");
        remove(a, R.id.rvJodiList, 0);
        assertEquals("12,34", submit(a, 3, "JODI DIGITS", 2, 30));
    }

    @Test
    public void jodiBulk() throws Exception {
        JodiBulkActivity a = open(4, "JODI BULK", JodiBulkActivity.class);
        StandIn.type(a, R.id.etBulkPoints, "15");
        // Typing into etJodiEntry alone adds each jodi, with no button; row 0 is again the last
        // one, 89.
        for (String j : new String[]{"45", "67", "89"}) StandIn.type(a, R.id.etJodiEntry, j);
        remove(a, R.id.rvJodiList, 0);
        assertEquals("45,67", submit(a, 4, "JODI BULK", 2, 30));
    }

    @Test
    public void singlePanna() throws Exception {
        SinglePannaActivity a = open(2, "SINGLE PANNA", SinglePannaActivity.class);
        // Pannas come back digit-sorted with 0 after 9: 531 is sent as 135 and 640 as 460, while
        // 789, added last, goes with row 0.
        for (String p : new String[]{"531", "640", "789"}) add(a, R.id.btnAddMore, R.id.etPannaDigit, p, R.id.etPannaPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertEquals("135,460", submit(a, 2, "SINGLE PANNA", 2, 20));
    }

    @Test
    public void singlePannaBulk() throws Exception {
        SinglePannaBulkActivity a = open(2, "SINGLE PANNA BULK", SinglePannaBulkActivity.class);
        // One tap on btnBulk_1 at 10 points fills the list; after row 0 is removed, 11 bets of 10
        // remain, 110 in all, and 128 is among them.
        add(a, R.id.btnBulk_1, R.id.etBulkPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertTrue(submit(a, 2, "SINGLE PANNA BULK", 11, 110).contains("128"));
    }

    @Test
    public void doublePanna() throws Exception {
        DoublePannaActivity a = open(3, "DOUBLE PANNA", DoublePannaActivity.class);
        // Under the same order, 121 is sent as 112 and 300 stays 300; 799, added last, goes with
        // row 0.
        for (String p : new String[]{"121", "300", "799"}) add(a, R.id.btnAddMore, R.id.etPannaDigit, p, R.id.etPannaPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertEquals("112,300", submit(a, 3, "DOUBLE PANNA", 2, 20));
    }

    @Test
    public void doublePannaBulk() throws Exception {
        DoublePannaBulkActivity a = open(2, "DOUBLE PANNA BULK", DoublePannaBulkActivity.class);
        // After the removal, 8 bets of 10 remain, 80 in all, and 110 is among them.
        add(a, R.id.btnBulk_2, R.id.etBulkPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertTrue(submit(a, 2, "DOUBLE PANNA BULK", 8, 80).contains("110"));
    }

    @Test
    public void triplePanna() throws Exception {
        TriplePannaActivity a = open(3, "TRIPLE PANNA", TriplePannaActivity.class);
        // Removing row 0 drops 000, the later entry, leaving 777 alone.
        for (String p : new String[]{"777", "000"}) add(a, R.id.btnAddMore, R.id.etPannaDigit, p, R.id.etPannaPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertEquals("777", submit(a, 3, "TRIPLE PANNA", 1, 10));
    }

    @Test
    public void triplePannaBulk() throws Exception {
        TriplePannaBulkActivity a = open(2, "TRIPLE PANNA BULK", TriplePannaBulkActivity.class);
        add(a, R.id.btnBulk_3, R.id.etBulkPoints, "10");
        // A second bulk button adds another entry with the same points; removing row 0 leaves only
        // 333.
        StandIn.click(a, R.id.btnBulk_5);
        remove(a, R.id.rvPannaList, 0);
        assertEquals("333", submit(a, 2, "TRIPLE PANNA BULK", 1, 10));
    }

    @Test
    public void panelGroup() throws Exception {
        PanelGroupActivity a = open(2, "PANEL GROUP", PanelGroupActivity.class);
        // Adding 123 once lists its panel group; after row 0 is removed, seven pannas of 10
        // remain, 70 in all.
        add(a, R.id.btnAddMore, R.id.etPannaDigit, "123", R.id.etPannaPoints, "10");
        remove(a, R.id.rvPannaList, 0);
        assertEquals("123,128,137,178,236,268,367", submit(a, 2, "PANEL GROUP", 7, 70));
    }

    @Test
    public void redBracket() throws Exception {
        RedBracketActivity a = open(3, "RED BRACKET", RedBracketActivity.class);
        ((RadioButton) a.findViewById(R.id.rbFullBracket)).setChecked(true);
        add(a, R.id.btnAddMore, R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertEquals("00,11,22,33,44,55,66,77,88", submit(a, 3, "RED BRACKET", 9, 90));
    }

    @Test
    public void spDpTp() throws Exception {
        SpDpTpActivity a = open(2, "SP DP TP", SpDpTpActivity.class);
        ((RadioButton) a.findViewById(R.id.rbTP)).setChecked(true);
        // TP is checked first; after row 0 goes, a single bet of 777 remains.
        for (String d : new String[]{"1", "2"}) add(a, R.id.btnAddMore, R.id.etDigit, d, R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertEquals("777", submit(a, 2, "SP DP TP", 1, 10));
    }

    @Test
    public void choicePanna() throws Exception {
        ChoicePannaActivity a = open(2, "CHOICE PANNA", ChoicePannaActivity.class);
        for (String p : new String[]{"123", "456"}) {
            // Each panna is split over the left, middle and right fields; 123 is left once the
            // later 456 is removed.
            add(a, R.id.btnAddBid, R.id.etLeftDigit, p.substring(0, 1), R.id.etMiddleDigit, p.substring(1, 2),
                    R.id.etRightDigit, p.substring(2), R.id.etPoints, "10");
        }
        remove(a, R.id.rvBetList, 0);
        assertEquals("123", submit(a, 2, "CHOICE PANNA", 1, 10));
    }

    @Test
    public void spMotor() throws Exception {
        MotorActivity a = open(2, "SP MOTOR", MotorActivity.class);
        // Digits 1240 at 10 points; after row 0 goes, three bets of 10 remain.
        add(a, R.id.btnAddMore, R.id.etDigits, "1240", R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertEquals("120,124,140", submit(a, 2, "SP MOTOR", 3, 30)); // 0 ranks after 9, as results have it
    }

    @Test
    public void dpMotor() throws Exception {
        MotorActivity a = open(3, "DP MOTOR", MotorActivity.class);
        // DP MOTOR shares MotorActivity with SP MOTOR, and the option picked gives a different
        // result: digits 12 leave 112 after the removal.
        add(a, R.id.btnAddMore, R.id.etDigits, "12", R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertEquals("112", submit(a, 3, "DP MOTOR", 1, 10));
    }

    @Test
    public void groupJodi() throws Exception {
        GroupJodiActivity a = open(3, "GROUP JODI", GroupJodiActivity.class);
        add(a, R.id.btnAddMore, R.id.etJodi, "55", R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        // Only the count is checked: three bets of 10 remain from jodi 55 after the removal.
        assertEquals(3, submit(a, 3, "GROUP JODI", 3, 30).split(",").length);
    }

    @Test
    public void digitPanel() throws Exception {
        DigitPanelActivity a = open(3, "DIGIT PANEL", DigitPanelActivity.class);
        // Only points are typed; after row 0 goes, 21 bets of 10 remain and 550 is among them.
        add(a, R.id.btnAddMore, R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertTrue(submit(a, 3, "DIGIT PANEL", 21, 210).contains("550"));
    }

    @Test
    public void oddEven() throws Exception {
        OddEvenActivity a = open(3, "ODD EVEN", OddEvenActivity.class);
        ((RadioButton) a.findViewById(R.id.rbEven)).setChecked(true);
        add(a, R.id.btnAddMore, R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        assertEquals("0,2,4,6", submit(a, 3, "ODD EVEN", 4, 40));
    }

    @Test
    public void twoDigitPanel() throws Exception {
        TwoDigitPanelActivity a = open(3, "TWO DIGIT PANEL", TwoDigitPanelActivity.class);
        add(a, R.id.btnAddMore, R.id.etDigits, "12", R.id.etPoints, "10");
        remove(a, R.id.rvBetList, 0);
        String numbers = submit(a, 3, "TWO DIGIT PANEL", 9, 90);
        // Only three of the nine numbers are checked.
        assertTrue(numbers.contains("112") && numbers.contains("122") && numbers.contains("120"));
    }

    @Test
    public void halfSangamA() throws Exception {
        SangamActivity a = open(3, "HALF SANGAM A", SangamActivity.class);
        add(a, R.id.btnAddMore, R.id.etOpenDigit, "4", R.id.etClosePanna, "123", R.id.etPoints, "10");
        add(a, R.id.btnAddMore, R.id.etOpenDigit, "5", R.id.etClosePanna, "456", R.id.etPoints, "10");
        // Row 0 is the later entry, 5 with 456, so only 4-123 is sent: the open digit and the
        // close panna joined by a dash.
        remove(a, R.id.rvBetList, 0);
        assertEquals("4-123", submit(a, 3, "HALF SANGAM A", 1, 10));
    }

    @Test
    public void halfSangamB() throws Exception {
        SangamActivity a = open(3, "HALF SANGAM B", SangamActivity.class);
        add(a, R.id.btnAddMore, R.id.etOpenPanna, "123", R.id.etCloseDigit, "6", R.id.etPoints, "20");
        // No removal here; variant B puts the open panna first and the close digit after the dash.
        assertEquals("123-6", submit(a, 3, "HALF SANGAM B", 1, 20));
    }

    @Test
    public void fullSangam() throws Exception {
        SangamActivity a = open(4, "FULL SANGAM", SangamActivity.class);
        add(a, R.id.btnAddMore, R.id.etOpenPannaFull, "123", R.id.etClosePannaFull, "456", R.id.etPoints, "30");
        // Market 4 is before its open time, so this full sangam goes as OPEN, with both pannas
        // joined by a dash.
        assertEquals("123-456", submit(a, 4, "FULL SANGAM", 1, 30));
    }

    // ---------------------------------------------------------------- the rules the screens rest on

    @Test
    public void marketStateFiltersOptions() throws Exception {
        // Market 3, before its open time, lists all 23 options; market 2, after it, keeps the 13
        // shown, dropping the jodi, bracket, panel, odd-even and sangam options.
        assertEquals(23, options(market(3)).size());
        assertEquals(Arrays.asList("SINGLE", "SINGLE BULK DIGITS", "SINGLE PANNA", "SINGLE PANNA BULK", "DOUBLE PANNA",
                "DOUBLE PANNA BULK", "TRIPLE PANNA", "TRIPLE PANNA BULK", "PANEL GROUP", "SP DP TP", "CHOICE PANNA",
                "SP MOTOR", "DP MOTOR"), options(market(2)));
        // A closed market shows the closed container and hides the option list.
        GamePlayActivity closed = market(1);
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closedContainer).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.rvOptions).getVisibility());
    }

    @Test
    public void bidBeyondBalanceShowsStandInMessageAndDeductsNothing() throws Exception {
        new WalletManager(StandIn.context()).setBalance(3 * WALLET); // the device's balance is stale
        TriplePannaActivity a = open(3, "TRIPLE PANNA", TriplePannaActivity.class);
        // A bet of 2 × 10000 = 20000 exceeds the server wallet of 10000 but not the stale 30000 on
        // the device, so the server's refusal is what gets tested.
        add(a, R.id.btnAddMore, R.id.etPannaDigit, "555", R.id.etPannaPoints, String.valueOf(2 * WALLET));
        StandIn.click(a, R.id.btnSubmit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmSubmit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog after confirming must be a ProgressDialog.
        assertTrue(progress instanceof ProgressDialog);
        StandIn.waitFor(() -> !progress.isShowing());
        // The toast carries the server's message text.
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, bids().length());
        assertEquals(WALLET, StandIn.state(mobile).getInt("wallet_balance"));
        // Nothing is deducted on either side: the server keeps 10000 and the device keeps its
        // 30000.
        assertEquals(3 * WALLET, new WalletManager(a).getWalletBalance());
    }

    @Test
    public void pointsUnderTenAreRefused() throws Exception {
        SingleDigitActivity a = open(3, "SINGLE", SingleDigitActivity.class);
        // Lays the digit list out, so the holder at position 1 exists.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.rvDigits);
        ((EditText) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etPoints)).setText("5");
        StandIn.click(a, R.id.btnSubmit);
        assertEquals(a.getString(R.string.err_min_bet_10), ShadowToast.getTextOfLatestToast());
        // No confirm dialog opens for points under 10.
        assertNull(ShadowDialog.getLatestDialog());

        DoublePannaActivity d = open(3, "DOUBLE PANNA", DoublePannaActivity.class);
        add(d, R.id.btnAddMore, R.id.etPannaDigit, "112", R.id.etPannaPoints, "9");
        // On the panna screens the minimum is checked when adding, so a 9-point entry never
        // reaches the list.
        assertEquals(d.getString(R.string.min_points_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) d.findViewById(R.id.rvPannaList)).getAdapter().getItemCount());
    }

    @Test
    public void invalidPannasAreRefused() throws Exception {
        SinglePannaActivity s = open(3, "SINGLE PANNA", SinglePannaActivity.class);
        add(s, R.id.btnAddMore, R.id.etPannaDigit, "121", R.id.etPannaPoints, "10");
        // 121 repeats a digit and single panna refuses it with a field error; 123, with three
        // different digits, is then refused by both double and triple panna.
        assertEquals(s.getString(R.string.err_invalid_single_panna), ((EditText) s.findViewById(R.id.etPannaDigit)).getError());
        assertEquals(0, ((RecyclerView) s.findViewById(R.id.rvPannaList)).getAdapter().getItemCount());
        for (Class<? extends Activity> screen : Arrays.asList(DoublePannaActivity.class, TriplePannaActivity.class)) {
            Activity a = open(3, screen == DoublePannaActivity.class ? "DOUBLE PANNA" : "TRIPLE PANNA", screen);
            add(a, R.id.btnAddMore, R.id.etPannaDigit, "123", R.id.etPannaPoints, "10");
            // Double and triple panna report the refusal by toast instead of by a field error.
            assertEquals(a.getString(R.string.invalid_panna), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((RecyclerView) a.findViewById(R.id.rvPannaList)).getAdapter().getItemCount());
        }
    }

    @Test
    public void openBetAfterOpenTimeIsRefused() throws Exception {
        SingleDigitActivity a = open(3, "SINGLE", SingleDigitActivity.class);
        // Market 3 is before its open time, so the game-type spinner starts on OPEN.
        assertEquals("OPEN", ((Spinner) a.findViewById(R.id.spinnerGameType)).getSelectedItem());
        // The screen stays up past the open time: stand in for that with a market time already gone by.
        Field open = SingleDigitActivity.class.getDeclaredField("openTime");
        open.setAccessible(true);
        // Market 2's open time has already passed, so setting it here while the spinner stays on
        // OPEN puts the screen past its cutoff.
        open.set(a, marketRow(2).getString("open_time"));
        // Idles so the list is laid out before points are typed.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.rvDigits);
        ((EditText) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.etPoints)).setText("10");
        StandIn.click(a, R.id.btnSubmit);
        // Submit checks the time again and asks for CLOSE instead of opening the confirm dialog.
        assertEquals(a.getString(R.string.err_open_closed_select_close), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
