/*
 * Shows the Gali Disawar market list with the wallet balance and the current single and jodi
 * rates, and opens the bid history screen. Creation wires the views, shows the stored balance,
 * then sends a rates request and a games request, both through the shared queue from ApiQueue.of
 * with headers from ApiHeaders.auth. The games response refills gameList in place, and the adapter
 * holds that same list, so one notifyDataSetChanged redraws it. Resuming reloads the balance and
 * games, so a first start sends the games request twice, once from creation and once from resume.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GaliDisawarActivity extends BaseActivity {

    private RecyclerView rvMarkets;
    private ProgressBar progressBar;
    private TextView tvJodiRate, tvHarufRate, tvWalletBalance;
    private WalletManager walletManager;
    private GameAdapter adapter;
    /**
     * The same instance is handed to the adapter at creation and is only cleared and refilled,
     * never reassigned, so the adapter always shows its current contents.
     */
    private List<GameModel> gameList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        progressBar = findViewById(R.id.progressBar);
        rvMarkets = findViewById(R.id.rvGaliMarkets);
        tvJodiRate = findViewById(R.id.tvJodiRate);
        tvHarufRate = findViewById(R.id.tvHarufRate);

        // The balance comes from WalletManager, not the network, so it shows before any request
        // returns.
        updateBalanceUI();

        // Rates are fetched once per creation, while games are also reloaded on every resume.
        fetchRates();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnHistory).setOnClickListener(v -> {
            startActivity(new Intent(GaliDisawarActivity.this, GaliDisawarBidHistoryActivity.class));
        });

        SwitchCompat switchNotifications = findViewById(R.id.switchNotifications);
        // The layout may lack this switch, and toggling it only shows a toast.
        if (switchNotifications != null) {
            switchNotifications.setOnCheckedChangeListener(this::onNotificationsToggled);
        }

        rvMarkets.setLayoutManager(new LinearLayoutManager(this));
        gameList = new ArrayList<>();
        adapter = new GameAdapter(gameList, this);
        // gameList and adapter must exist before any games response arrives, because
        // onGamesResponse uses both without null checks.
        rvMarkets.setAdapter(adapter);

        fetchGaliGames();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBalanceUI();
        fetchGaliGames();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    private void fetchGaliGames() {
        // Both onGamesResponse and onGamesError hide the spinner again.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = ApiQueue.of(this);

        // The anonymous subclass overrides getHeaders so the request carries the auth headers, and
        // the body is null because this is a GET.
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, "https://api.example/api/get_gali_disawar.php", null, this::onGamesResponse, this::onGamesError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GaliDisawarActivity.this);
            }
        };

        queue.add(request);
    }

    public void onGamesResponse(JSONObject response) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // Either flag set to true counts as success, and a missing flag reads as false, so a
            // reply with neither goes to the message toast.
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // If "data" is missing, getJSONArray throws before the clear below, so the old
                // rows stay and only the parse-error toast shows.
                JSONArray data = response.getJSONArray("data");
                gameList.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    int id = obj.optInt("id", 0);
                    String name = obj.optString("name", "N/A");
                    String openTime = obj.optString("open_time", "00:00");
                    String closeTime = obj.optString("close_time", "00:00");
                    boolean isActive = obj.optBoolean("is_bid_active", false);
                    String resultDigit = obj.optString("result_digit", "--");
                    // A missing result_digit becomes "--" through the default and then "**", and
                    // so does an empty string.
                    if (resultDigit.equals("--") || resultDigit.isEmpty()) resultDigit = "**";
                    // is_bid_active picks the status text, for example true gives "RUNNING FOR
                    // TODAY" and a missing flag gives "CLOSED FOR TODAY".
                    gameList.add(new GameModel(id, name, resultDigit, isActive ? "RUNNING FOR TODAY" : "CLOSED FOR TODAY", openTime, closeTime, isActive));
                }
                adapter.notifyDataSetChanged();
                // An empty data array still counts as success: the list is emptied and redrawn,
                // then this toast shows.
                if (gameList.isEmpty()) {
                    Toast.makeText(this, getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.optString("message", "Error loading games"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.parse_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onGamesError(VolleyError error) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        // The network-error string is passed as the fallback text for ApiError.message.
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    private void fetchRates() {
        RequestQueue queue = ApiQueue.of(this);
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, "https://api.example/api/get_game_rates.php", null, this::onRatesResponse, GaliDisawarActivity::onRatesError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GaliDisawarActivity.this);
            }
        };
        queue.add(request);
    }

    public void onRatesResponse(JSONObject response) {
        try {
            // Only "success" is accepted here, and getBoolean throws if it is missing, so the
            // catch below ends the update without any message.
            if (response.getBoolean("success")) {
                JSONObject rates = response.getJSONObject("rates");
                JSONArray galiRates = rates.getJSONArray("gali");

                for (int i = 0; i < galiRates.length(); i++) {
                    JSONObject rate = galiRates.getJSONObject(i);
                    // The name is lower-cased before the substring test, so "Single Digit" matches
                    // "single" and fills the haruf label, and a name with both words goes to haruf
                    // because that test runs first.
                    String betType = rate.getString("name").toLowerCase();
                    String rateVal = rate.getString("display");

                    // Entries that match neither word are skipped, and if several match, the last
                    // one's display text stays.
                    if (betType.contains("single")) {
                        if (tvHarufRate != null) tvHarufRate.setText(rateVal);
                    } else if (betType.contains("jodi")) {
                        if (tvJodiRate != null) tvJodiRate.setText(rateVal);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Rate failures do nothing, so both rate labels keep whatever text they already had.
     */
    public static void onRatesError(VolleyError error) {}

    public void onNotificationsToggled(CompoundButton buttonView, boolean isChecked) {
        // Only a toast is shown; nothing about the choice is stored.
        Toast.makeText(this, "Notifications " + (isChecked ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
    }

}
