package com.norvofen.app;

import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Home: the stand-in's markets and balance, refresh, its handlers and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    private static String balance(Home home) {
        return text(home, R.id.tvWalletBalance);
    }

    @Test
    public void listsStandInMarketsAndBalance() throws Exception {
        String mobile = StandIn.loggedIn(0);
        // The device holds a stale balance; the profile fetch brings the stand-in's
        StandIn.admin("user", "mobile", mobile, "wallet", "870");
        Home home = StandIn.start(Home.class, null);
        StandIn.waitFor(() -> balance(home).equals("₹870"));

        // Fetches the same market list Home loads straight from the server, so the rows are
        // compared with its data rather than with fixed values.
        JSONArray markets = StandIn.call("https://app.example/api/get_main_games.php").getJSONArray("data");
        RecyclerView rv = home.findViewById(R.id.rvGames);
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() == markets.length());
        boolean sawClosed = false;
        for (int i = 0; i < markets.length(); i++) {
            JSONObject m = markets.getJSONObject(i);
            boolean running = m.getBoolean("is_bid_active");
            // Each position is bound into a new holder of view type 0, whether or not the list has
            // laid it out.
            RecyclerView.ViewHolder row = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(row, i);
            assertEquals(m.getString("name"), text(row.itemView, R.id.tvGameName));
            assertEquals(m.getString("result"), text(row.itemView, R.id.tvGameResult));
            assertEquals(home.getString(running ? R.string.home_market_running : R.string.home_market_closed),
                    text(row.itemView, R.id.tvGameStatus));
            // The open time ends in a 12-hour time such as 10:30 AM.
            assertTrue(text(row.itemView, R.id.tvOpenTime).matches(".* \\d\\d:\\d\\d [AP]M"));

            // Cleared so that a toast from an earlier row cannot satisfy the closed-market check.
            ShadowToast.reset();
            row.itemView.findViewById(R.id.ivPlayBtn).performClick();
            Intent play = shadowOf(home).getNextStartedActivity();
            if (running) {
                assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
                assertEquals(m.getInt("id"), play.getIntExtra("game_id", -1));
                assertEquals(m.getString("name"), play.getStringExtra("game_name"));
                // The play intent's open and close times appear at the end of the row's time
                // texts.
                assertTrue(text(row.itemView, R.id.tvOpenTime).endsWith(play.getStringExtra("open_time")));
                assertTrue(text(row.itemView, R.id.tvCloseTime).endsWith(play.getStringExtra("close_time")));
                assertFalse(play.getBooleanExtra("is_gali", true));
            } else {
                sawClosed = true;
                assertNull(play);
                assertEquals(home.getString(R.string.label_game_closed_today), ShadowToast.getTextOfLatestToast());
            }
        }
        // Guards that the seed holds at least one closed market, so the else branch has run.
        assertTrue(sawClosed);
    }

    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        String mobile = StandIn.loggedIn(300);
        // The device balance is zeroed while the server holds 300, so the first wait proves the
        // initial fetch before the server is moved to 1450.
        new WalletManager(StandIn.context()).setBalance(0);
        Home home = StandIn.start(Home.class, null);
        RecyclerView rv = home.findViewById(R.id.rvGames);
        StandIn.waitFor(() -> balance(home).equals("₹300") && rv.getAdapter().getItemCount() > 0);
        StandIn.admin("user", "mobile", mobile, "wallet", "1450");

        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, which reflection
        // calls as a swipe would. setRefreshing(true) comes first so the wait can see the refresh
        // switch it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandIn.waitFor(() -> balance(home).equals("₹1450") && !swipe.isRefreshing());
    }

    @Test
    public void eachHandlerOpensItsScreen() throws Exception {
        StandIn.loggedIn(0);
        Home home = StandIn.start(Home.class, null);
        // Each pair holds a view id and the activity its tap must start. getNextStartedActivity
        // takes one intent per tap, so every tap is checked on its own.
        Object[][] links = {
                {R.id.btnLanguage, LanguageSelectionActivity.class}, {R.id.btnStarline, StarlineActivity.class},
                {R.id.btnGaliDisawar, GaliDisawarActivity.class}, {R.id.btnGameRate, GameRateActivity.class},
                {R.id.btnCharts, ChartsActivity.class}, {R.id.btnAiGuess, GuessNumberActivity.class},
                {R.id.btnCoinFlip, CoinFlipActivity.class}, {R.id.my_bids, MyBidsActivity.class},
                {R.id.funds, FundsActivity.class}, {R.id.nav_casino, Casino.class}, {R.id.chats, ChatsActivity.class},
                {R.id.drawerAddFund, AddFundActivity.class}, {R.id.drawerWithdraw, WithdrawFundActivity.class},
                {R.id.drawerBidHistory, GameBidHistoryActivity.class},
                {R.id.drawerWinHistory, GameWinHistoryActivity.class}, {R.id.drawerFunds, FundsActivity.class},
                {R.id.drawerMyBids, MyBidsActivity.class},
        };
        for (Object[] link : links) {
            StandIn.click(home, (Integer) link[0]);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) link[1]).getName(), next.getComponent().getClassName());
        }

        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        StandIn.click(home, R.id.btnMenu);
        // The drawer moves by animation, so it is driven frame by frame until it is open, and then
        // until it is fully hidden.
        settle(drawer, () -> drawer.isDrawerOpen(GravityCompat.START));
        StandIn.click(home, R.id.btnCloseDrawer);
        settle(drawer, () -> !drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(home.isFinishing());
    }

    /** Runs the drawer's slide frame by frame (nothing draws here, so computeScroll stands in) until cond holds. */
    private static void settle(DrawerLayout drawer, BooleanSupplier cond) {
        // Worked: at most 50 rounds of 50 ms, which is 2.5 s of main-looper time, before the
        // assertion fails.
        for (int i = 0; i < 50 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void logoutClearsSessionAndNextStartGoesToLogin() throws Exception {
        StandIn.loggedIn(500);
        Home home = StandIn.start(Home.class, null);
        StandIn.click(home, R.id.drawerLogout);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Login opens with CLEAR_TASK. Afterwards the session and wallet read back empty, and
        // route() sends a fresh start to Login.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());

        SessionManager session = new SessionManager(home);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getMobile());
        assertEquals("", session.getApiToken());
        assertEquals(0, new WalletManager(home).getWalletBalance());
        assertEquals(Login.class.getName(), LoginTest.route().getComponent().getClassName());
    }
}
