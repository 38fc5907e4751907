/*
 * Each test logs in a new user with a set wallet, opens one game screen, presses its buttons and
 * idles the main looper so the animation and the server call finish. The outcome is read by
 * matching the latest toast against a regular expression. The amount it names is added to or taken
 * from a running expected balance. balanceIs then requires the server, WalletManager and the
 * on-screen label to agree on that balance. Play loops stop at the first win and fail if none came
 * within their limit. Server balance and transaction counts come from CasinoTest helpers.
 */
package com.norvofen.app;

import static com.norvofen.app.CasinoTest.serverBalance;
import static com.norvofen.app.CasinoTest.serverTransactions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Spin Wheel, Dice Roll, Coin Flip, Scratch Card and Lucky Mines: each takes its stake and pays what
 * its code pays, and the stand-in's balance follows. Outcomes are random; each test reads the one
 * that came from the screen, and plays again until a winning one has come.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniGamesTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Advances only the looper's virtual clock; no real seconds pass.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The first ₹ amount in the latest toast, or 0 when the toast says none matches. */
    private static int amountIn(String toast, String winPattern) {
        // Uses capture group 1, so every pattern passed in must capture the amount there; no match
        // counts as 0, as for a plain loss toast.
        Matcher m = Pattern.compile(winPattern).matcher(toast);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Waits until the stand-in holds the balance and the device shows the same. */
    private static void balanceIs(Activity a, String mobile, int expected) throws Exception {
        // Polls the server first because the app's wallet update reaches it asynchronously; only
        // then are the device values compared.
        StandIn.waitFor(() -> serverBalance(mobile) == expected);
        assertEquals(expected, new WalletManager(a).getWalletBalance());
        assertEquals("₹" + expected, StandIn.text(a, R.id.tvWalletBalance));
    }

    @Test
    public void spinTakesStakeAndPaysOrTakesWhatItsSectorSays() throws Exception {
        String mobile = StandIn.loggedIn(2000);
        SpinWheelActivity a = StandIn.start(SpinWheelActivity.class, null);
        // Sets a stake of 50, which every spin below deducts.
        StandIn.click(a, R.id.btnBet50);
        int balance = 2000, wins = 0;
        // At most 20 spins, stopping at the first win, so wins ends at 0 or 1 and the final assert
        // needs exactly one.
        for (int spins = 0; spins < 20 && wins == 0; spins++) {
            StandIn.click(a, R.id.btnSpin);
            idle(5);
            String toast = ShadowToast.getTextOfLatestToast();
            // Group 1 is the multiplier, group 2 MEGA or WIN, group 3 the credited amount.
            Matcher win = Pattern.compile("^Wheel landed on (2|5|0.5|10)X (MEGA|WIN)! ₹(\\d+) credited").matcher(toast);
            if (win.find()) {
                wins++;
                // The credit must be the stake times the multiplier, truncated to int: 0.5X gives
                // 25, and 10X gives 500.
                assertEquals(toast, (int) (50 * Float.parseFloat(win.group(1))), Integer.parseInt(win.group(3)));
                balance += Integer.parseInt(win.group(3));
            } else {
                assertTrue(toast, toast.startsWith("Minus ₹") || toast.startsWith("Wheel landed on TRY AGAIN"));
                // A losing sector may take an extra amount named in a "Minus ₹" toast; TRY AGAIN
                // matches nothing, so nothing extra is taken.
                balance -= amountIn(toast, "^Minus ₹(\\d+)!");
            }
            // The stake goes on every spin, won or lost, so a 2X win takes 2000 to 2000 + 100 - 50
            // = 2050.
            balance -= 50;
            balanceIs(a, mobile, balance);
        }
        assertEquals("some spin lands on a winning sector", 1, wins);
    }

    @Test
    public void diceTakesStakeAndPaysRightPredictionOrNearMissBonus() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        DiceRollActivity a = StandIn.start(DiceRollActivity.class, null);
        StandIn.click(a, R.id.chip50);
        // Predicts LOW with a 50 chip; the test counts a total of 6 or less as a LOW win.
        StandIn.click(a, R.id.btnLow);
        int balance = 1000;
        boolean won = false;
        for (int rolls = 0; rolls < 20 && !won; rolls++) {
            StandIn.click(a, R.id.btnRollDice);
            idle(2);
            String total = StandIn.text(a, R.id.tvDiceTotal);
            // Two dice give 2 through 12; the pattern rejects any other total.
            assertTrue(total, total.matches("DICE TOTAL: ([2-9]|1[0-2])"));
            int sum = Integer.parseInt(total.substring("DICE TOTAL: ".length()));
            String toast = ShadowToast.getTextOfLatestToast();
            won = sum <= 6;
            if (won) {
                // A LOW win pays 100, so with the stake the balance moves by +50, e.g. 1000 to
                // 1050.
                assertEquals(total.replace("DICE TOTAL", "Dice Total") + ". You won ₹100!", toast);
                balance += 100;
            } else {
                int bonus = amountIn(toast, "^Close Roll! ₹(\\d+) Near-Miss");
                // A loss either pays a near-miss bonus of exactly 12 or says the stake is lost;
                // with the bonus the balance moves by 12 - 50 = -38.
                assertTrue(toast, bonus == 12 || toast.endsWith("You lost ₹50. Roll again!"));
                balance += bonus;
            }
            balance -= 50;
            balanceIs(a, mobile, balance);
        }
        assertTrue("some roll comes out LOW", won);
    }

    @Test
    public void coinFlipTakesStakeAndPaysThePickedSide() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        CoinFlipActivity a = StandIn.start(CoinFlipActivity.class, null);
        StandIn.click(a, R.id.btnTails);
        StandIn.click(a, R.id.chip50);
        int balance = 1000;
        boolean won = false;
        for (int flips = 0; flips < 19 && !won; flips++) {
            StandIn.click(a, R.id.btnFlipCoin);
            idle(3);
            String toast = ShadowToast.getTextOfLatestToast();
            won = toast.equals("Result: TAILS. You won ₹100!");
            assertTrue(toast, won || toast.equals("Result: HEADS. You lost ₹50. Flip again!"));
            // The toast names 100, but the net change is +50 because the 50 stake was taken; a
            // loss is -50.
            balance += won ? 50 : -50;
            balanceIs(a, mobile, balance);
        }
        assertTrue("some flip comes out TAILS", won);
    }

    /**
     * Sends one touch event and returns whether the foil consumed it, which tells a card that
     * takes strokes from one that doesn't.
     */
    private static boolean scratch(ScratchView v, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        return v.dispatchTouchEvent(e);
    }

    @Test
    public void scratchCardRevealsOnceCreditsItsWinAndHighlightsTheMatchingSpots() throws Exception {
        String mobile = StandIn.loggedIn(1500);
        ScratchCardActivity a = StandIn.start(ScratchCardActivity.class, null);
        ScratchView foil = a.findViewById(R.id.scratchView);
        // Before any card is bought the foil must not consume a touch.
        assertFalse("no card bought yet", scratch(foil, 1, 1, MotionEvent.ACTION_DOWN));
        int cards = 0;
        do {
            // Buys cards until spot 4 shows ₹15 or ₹17, stopping after 60; each costs 20, which
            // the final balance check charges per card.
            StandIn.click(a, R.id.btnBuyCard);
            cards++;
        } while (cards < 60 && !StandIn.text(a, R.id.tvSpot4).matches("₹1[57]"));
        // Lets layout run so the foil has a size before it is scratched.
        shadowOf(Looper.getMainLooper()).idle();
        int w = foil.getWidth(), h = foil.getHeight();
        assertTrue(w > 0 && h > 0);

        scratch(foil, 0, 0, MotionEvent.ACTION_DOWN);
        String before = ShadowToast.getTextOfLatestToast();
        // Zigzags between the left and right edges, stepping y by 7 modulo the height, until a new
        // toast shows that the card revealed; at most 399 strokes.
        for (int i = 1; i < 400 && ShadowToast.getTextOfLatestToast().equals(before); i++) {
            scratch(foil, i % 2 == 0 ? 0 : w, (i * 7) % h, MotionEvent.ACTION_MOVE);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        int win = amountIn(toast, "^3X Match! ₹(\\d+) credited");
        // The win must be 15 or 17, the values the buying loop waited for on spot 4.
        assertTrue(toast, win == 15 || win == 17);
        int[] spots = {R.id.spot1, R.id.spot2, R.id.spot3, R.id.spot4, R.id.spot5, R.id.spot6};
        int[] amounts = {R.id.tvSpot1, R.id.tvSpot2, R.id.tvSpot3, R.id.tvSpot4, R.id.tvSpot5, R.id.tvSpot6};
        for (int i = 0; i < spots.length; i++) {
            // A spot is lit when its background came from match_badge_highlight; it must be lit
            // exactly when its amount equals the win.
            boolean lit = shadowOf(a.findViewById(spots[i]).getBackground()).getCreatedFromResId()
                    == R.drawable.match_badge_highlight;
            assertEquals("spot " + (i + 1), StandIn.text(a, amounts[i]).equals("₹" + win), lit);
        }
        assertFalse("a scratched card takes no more strokes", scratch(foil, 5, 5, MotionEvent.ACTION_DOWN));
        // E.g. 3 cards and a 15 win: 1500 - 60 + 15 = 1455.
        balanceIs(a, mobile, 1500 - 20 * cards + win);
        // One transaction per card bought, plus one for the credited win.
        assertEquals(cards + 1, serverTransactions(mobile).length());
    }

    @Test
    public void minesRoundRevealsItsBombsAndPaysCashOut() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        LuckyMinesActivity a = StandIn.start(LuckyMinesActivity.class, null);
        RecyclerView grid = a.findViewById(R.id.rvMinesGrid);
        MinesTileAdapter tiles = (MinesTileAdapter) grid.getAdapter();
        StandIn.click(a, R.id.chip50);
        StandIn.click(a, R.id.btnStartGame);
        // Opens tile 0; its state then picks the cash-out or bomb branch.
        CasinoTest.row(grid, 0).performClick();

        int win = 0;
        if (tiles.getTileState(0) == MinesTileAdapter.TILE_GEM) {
            StandIn.click(a, R.id.btnCashOut);
            // Integer arithmetic: 50 * 16 = 800, and 800 / 13 = 61.
            win = 50 * 16 / 13;
            assertEquals("You won ₹" + win + "!", ShadowToast.getTextOfLatestToast());
        } else {
            assertEquals("Boom! You hit a bomb and lost ₹50.", ShadowToast.getTextOfLatestToast());
        }
        int bombs = 0;
        // After either ending, all 16 tiles must be revealed and exactly 3 must be bombs.
        for (int i = 0; i < 16; i++) {
            assertTrue(tiles.getTileState(i) != MinesTileAdapter.TILE_HIDDEN);
            if (tiles.getTileState(i) == MinesTileAdapter.TILE_BOMB) bombs++;
        }
        assertEquals(3, bombs);
        // The stake is taken either way; a cash-out gives 1000 - 50 + 61 = 1011.
        balanceIs(a, mobile, 1000 - 50 + win);
    }

    /** Clicks and expects exactly one new toast with this text. */
    private static void refused(Activity a, int button, String toast) {
        // Counts toasts so that an earlier toast with the same text can't pass for this refusal.
        int shown = ShadowToast.shownToastCount();
        StandIn.click(a, button);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyGameRefusesStakeAboveBalance() throws Exception {
        // A wallet of 5 is below the ₹20 card price and, as the test expects, below every game's
        // default stake.
        String mobile = StandIn.loggedIn(5);
        String refused = "Insufficient balance! Please add funds.";
        refused(StandIn.start(SpinWheelActivity.class, null), R.id.btnSpin, refused);
        refused(StandIn.start(DiceRollActivity.class, null), R.id.btnRollDice, refused);
        refused(StandIn.start(CoinFlipActivity.class, null), R.id.btnFlipCoin, refused);
        refused(StandIn.start(LuckyMinesActivity.class, null), R.id.btnStartGame, refused);
        refused(StandIn.start(ScratchCardActivity.class, null), R.id.btnBuyCard, "Scratch card costs ₹20. Please add funds!");
        MegaLotteryActivity lottery = StandIn.start(MegaLotteryActivity.class, null);
        // Auto-pick first, so pressing buy has a ticket to pay for.
        StandIn.click(lottery, R.id.btnAutoPick);
        refused(lottery, R.id.btnBuyTicket, refused);

        // Lets queued work run before checking that no refusal changed either wallet or wrote a
        // transaction.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, new WalletManager(lottery).getWalletBalance());
        assertEquals(5, serverBalance(mobile));
        assertEquals(0, serverTransactions(mobile).length());
    }
}
