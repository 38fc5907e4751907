package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main screen after login. It lists the main markets, shows the wallet balance, links to the
 * other sections, and holds the bottom nav and a navigation drawer with the account rows.
 */
public class Home extends BaseActivity {

    private static final String TAG = "Home";

    private DrawerLayout drawerLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvWalletBalance, tvUserName, tvUserMobile;
    private SessionManager sessionManager;
    private WalletManager walletManager;
    private GameAdapter adapter;
    private List<GameModel> gameList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        sessionManager = new SessionManager(this);
        walletManager = new WalletManager(this);

        drawerLayout = findViewById(R.id.drawerLayout);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserMobile = findViewById(R.id.tvUserMobile);

        // The margin is recomputed each time insets are dispatched to the bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottomNavContainer), new HomeListener(this));

        // The stored session fills the drawer header until the profile reply replaces it.
        tvUserName.setText(sessionManager.getName());
        tvUserMobile.setText(sessionManager.getMobile());
        updateBalanceUI();

        // The list and adapter must exist before the first fetch, because the response callback
        // clears and refills gameList and then notifies this adapter.
        RecyclerView rvGames = findViewById(R.id.rvGames);
        rvGames.setLayoutManager(new LinearLayoutManager(this));
        gameList = new ArrayList<>();
        adapter = new GameAdapter(gameList, this);
        rvGames.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new HomeListener(this));

        setupClickListeners();
        setupDrawerClickListeners();

        fetchGamesFromServer();
        fetchProfileFromServer();
    }

    @Override
    public void onResume() {
        // Redrawn on resume so balance changes made on other screens show on return.
        super.onResume();
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    /**
     * Keeps the bottom nav just above the system bars, with a 1dp gap, as FundsActivity does. The
     * cast requires the view's parent to be a RelativeLayout. Insets are returned unconsumed.
     */
    public WindowInsetsCompat applySystemBarInsets(View v, WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int margin = (int) (1 * getResources().getDisplayMetrics().density);
        params.bottomMargin = barInsets.bottom + margin;
        v.setLayoutParams(params);
        return insets;
    }

    /**
     * Pull-to-refresh: loads the markets and the profile again. The spinner stops when the
     * markets reply or fail; the profile reply does not touch it.
     */
    public void refreshData() {
        fetchGamesFromServer();
        fetchProfileFromServer();
    }

    private void fetchGamesFromServer() {
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, "https://app.example/api/get_main_games.php", null, new HomeListener(this), error -> {
            swipeRefresh.setRefreshing(false);
            Toast.makeText(Home.this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(Home.this);
            }
        };

        ApiQueue.of(this).add(request);
    }

    /**
     * A response counts as good if either "status" or "success" is true. The list is replaced, not
     * appended. A missing "data" array throws before the clear, so the previous rows stay and a
     * parse error toast is shown. is_bid_active drives both the status label and play access.
     */
    public void onGamesResponse(JSONObject response) {
        swipeRefresh.setRefreshing(false);
        try {
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                JSONArray data = response.getJSONArray("data");
                gameList.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    int id = obj.optInt("id", 0);
                    String name = obj.optString("name", "N/A");
                    String openTime = obj.optString("open_time", "00:00");
                    String closeTime = obj.optString("close_time", "00:00");
                    boolean isActive = obj.optBoolean("is_bid_active", false);
                    String result = obj.optString("result", "***-**-***");
                    // A missing or empty result displays as the undeclared pattern.
                    if (result.isEmpty()) result = "***-**-***";
                    String statusText = getString(isActive ? R.string.home_market_running : R.string.home_market_closed);
                    gameList.add(new GameModel(id, name, result, statusText, openTime, closeTime, isActive));
                }
                adapter.notifyDataSetChanged();
                if (gameList.isEmpty()) {
                    Toast.makeText(this, getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.optString("message", getString(R.string.failed_load_markets)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.parse_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the cached balance with the server's and shows the name and mobile in the drawer.
     * Failures are only logged, so the session values stay on screen.
     */
    private void fetchProfileFromServer() {
        String url = "https://api.example/api/get_user_details.php?mobile=" + sessionManager.getMobile();

        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null, response -> {
            JSONObject data = response.optJSONObject("data");
            if (data == null) return;
            walletManager.setBalance(data.optInt("wallet_balance", walletManager.getWalletBalance()));
            tvUserName.setText(data.optString("name", sessionManager.getName()));
            tvUserMobile.setText(data.optString("mobile", sessionManager.getMobile()));
            updateBalanceUI();
        }, new ResultDispatcher(0)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(Home.this);
            }
        };

        ApiQueue.of(this).add(request);
    }

    public static void onProfileError(VolleyError error) {
        Log.e(TAG, "Profile not fetched: " + error);
    }

    /**
     * Top bar, quick links and bottom nav. The screens open on top of Home without finishing it,
     * so Back returns here.
     */
    private void setupClickListeners() {
        findViewById(R.id.btnLanguage).setOnClickListener(new HomeClickListener(this, 1));

        // Quick links
        findViewById(R.id.btnStarline).setOnClickListener(new HomeClickListener(this, 3));
        findViewById(R.id.btnGaliDisawar).setOnClickListener(new HomeClickListener(this, 4));
        findViewById(R.id.btnGameRate).setOnClickListener(new HomeClickListener(this, 5));
        findViewById(R.id.btnCharts).setOnClickListener(new HomeClickListener(this, 6));
        findViewById(R.id.btnAiGuess).setOnClickListener(new HomeClickListener(this, 8));
        findViewById(R.id.btnCoinFlip).setOnClickListener(new HomeClickListener(this, 9));

        // Bottom Nav
        findViewById(R.id.my_bids).setOnClickListener(new HomeClickListener(this, 10));
        findViewById(R.id.funds).setOnClickListener(new HomeClickListener(this, 11));
        findViewById(R.id.nav_casino).setOnClickListener(new HomeClickListener(this, 12));
        findViewById(R.id.chats).setOnClickListener(new HomeClickListener(this, 2));
    }

    public void openLanguages(View v) {
        startActivity(new Intent(Home.this, LanguageSelectionActivity.class));
    }

    public void openStarline(View v) {
        startActivity(new Intent(Home.this, StarlineActivity.class));
    }

    public void openGaliDisawar(View v) {
        startActivity(new Intent(Home.this, GaliDisawarActivity.class));
    }

    public void openGameRates(View v) {
        startActivity(new Intent(Home.this, GameRateActivity.class));
    }

    public void openCharts(View v) {
        startActivity(new Intent(Home.this, ChartsActivity.class));
    }

    public void openGuessNumber(View v) {
        startActivity(new Intent(Home.this, GuessNumberActivity.class));
    }

    public void openCoinFlip(View v) {
        startActivity(new Intent(Home.this, CoinFlipActivity.class));
    }

    public void openMyBids(View v) {
        startActivity(new Intent(Home.this, MyBidsActivity.class));
    }

    public void openFunds(View v) {
        startActivity(new Intent(Home.this, FundsActivity.class));
    }

    public void openCasino(View v) {
        startActivity(new Intent(Home.this, Casino.class));
    }

    public void openChats(View v) {
        startActivity(new Intent(Home.this, ChatsActivity.class));
    }

    /**
     * The menu button, the drawer's close button and its rows. Each row closes the drawer as it
     * opens its screen, so the drawer is shut on return.
     */
    private void setupDrawerClickListeners() {
        findViewById(R.id.btnMenu).setOnClickListener(new HomeClickListener(this, 0));
        findViewById(R.id.btnCloseDrawer).setOnClickListener(new HomeClickListener(this, 7));

        findViewById(R.id.drawerAddFund).setOnClickListener(new HomeClickListener(this, 13));
        findViewById(R.id.drawerWithdraw).setOnClickListener(new HomeClickListener(this, 14));
        findViewById(R.id.drawerBidHistory).setOnClickListener(new HomeClickListener(this, 15));
        findViewById(R.id.drawerWinHistory).setOnClickListener(new HomeClickListener(this, 16));
        findViewById(R.id.drawerFunds).setOnClickListener(new HomeClickListener(this, 17));
        findViewById(R.id.drawerMyBids).setOnClickListener(new HomeClickListener(this, 18));
        findViewById(R.id.drawerLogout).setOnClickListener(new HomeClickListener(this, 19));
    }

    public void openDrawer(View v) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void onDrawerAddFund(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, AddFundActivity.class));
    }

    public void onDrawerWithdrawFund(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, WithdrawFundActivity.class));
    }

    public void onDrawerBidHistory(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, GameBidHistoryActivity.class));
    }

    public void onDrawerWinHistory(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, GameWinHistoryActivity.class));
    }

    public void onDrawerFunds(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, FundsActivity.class));
    }

    public void onDrawerMyBids(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        startActivity(new Intent(Home.this, MyBidsActivity.class));
    }

    /**
     * Log out: clears the session (the language stays) and starts Login in a new task, so Back
     * cannot return to the logged-in screens.
     */
    public void onDrawerLogout(View v) {
        sessionManager.logout();
        Intent intent = new Intent(Home.this, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
