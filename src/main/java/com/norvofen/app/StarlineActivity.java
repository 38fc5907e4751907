/*
 * Shows the wallet balance, the Starline rates and a list of time slots, with the rates and slots
 * fetched through Volley. fetchRates fills the four rate views through onRatesResponse.
 * fetchStarlineGames rebuilds the list shared with StarlineTimeAdapter through onGamesResponse.
 * The slots and balance reload on every resume as well as at creation.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarlineActivity extends BaseActivity {

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private TextView tvWalletBalance;
    private ProgressBar progressBar;
    private StarlineTimeAdapter adapter;
    private List<StarlineTimeModel> list;

    private TextView tvSingleDigitRate;
    private TextView tvDoublePannaRate;
    private TextView tvSinglePannaRate;
    private TextView tvTriplePannaRate;

    private static final String API_URL = "https://app.example/api/get_starline.php";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        progressBar = findViewById(R.id.progressBar);

        tvSingleDigitRate = findViewById(R.id.tvSingleDigitRate);
        tvDoublePannaRate = findViewById(R.id.tvDoublePannaRate);
        tvSinglePannaRate = findViewById(R.id.tvSinglePannaRate);
        tvTriplePannaRate = findViewById(R.id.tvTriplePannaRate);

        updateBalanceUI();
        fetchRates();

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackClicked(v));

        findViewById(R.id.btnHistory).setOnClickListener(v -> onHistoryClicked(v));

        SwitchCompat switchNotifications = findViewById(R.id.switchNotifications);
        if (switchNotifications != null) {
            switchNotifications.setOnCheckedChangeListener(this::onNotificationsToggled);
        }

        RecyclerView rvTimeSlots = findViewById(R.id.rvTimeSlots);
        rvTimeSlots.setLayoutManager(new LinearLayoutManager(this));
        // The list and adapter must exist before fetchStarlineGames runs, because onGamesResponse
        // fills the list and notifies the adapter.
        list = new ArrayList<>();
        adapter = new StarlineTimeAdapter(this, list);
        rvTimeSlots.setAdapter(adapter);

        // On launch onResume follows onCreate, so two slot requests go out. Each parsed response
        // clears the list before refilling it, so the later one replaces the earlier instead of
        // doubling the rows.
        fetchStarlineGames();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBalanceUI();
        fetchStarlineGames();
    }

    private void fetchRates() {
        RequestQueue queue = ApiQueue.of(this);
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET,
                "https://app.example/api/get_game_rates.php", null,
                this::onRatesResponse, StarlineActivity::onRatesError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(StarlineActivity.this);
            }
        };
        queue.add(request);
    }

    private void fetchStarlineGames() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        RequestQueue queue = ApiQueue.of(this);
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, API_URL, null,
                this::onGamesResponse, this::onGamesError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = sessionManager.getApiToken();
                // With no stored token the header is left out and the request still goes out.
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * A missing success, rates or starline key, or an item without name or display, throws and is
     * only logged. Views already set before the failure keep their new text.
     */
    void onRatesResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            if (success) {
                JSONObject ratesObj = response.getJSONObject("rates");
                JSONArray starlineArr = ratesObj.getJSONArray("starline");
                for (int i = 0; i < starlineArr.length(); i++) {
                    JSONObject rateItem = starlineArr.getJSONObject(i);
                    // Lowercasing makes the match ignore case. The checks run in order, so a name
                    // holding two phrases sets only the first matching view, and a name holding
                    // none is skipped.
                    String title = rateItem.getString("name").toLowerCase();
                    String display = rateItem.getString("display");

                    if (title.contains("single panna")) {
                        if (tvSinglePannaRate != null) tvSinglePannaRate.setText(display);
                    } else if (title.contains("double panna")) {
                        if (tvDoublePannaRate != null) tvDoublePannaRate.setText(display);
                    } else if (title.contains("triple panna")) {
                        if (tvTriplePannaRate != null) tvTriplePannaRate.setText(display);
                    } else if (title.contains("single digit")) {
                        if (tvSingleDigitRate != null) tvSingleDigitRate.setText(display);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void onRatesError(VolleyError error) {
        // Errors are ignored; the rate views keep their current text
    }

    void onGamesResponse(JSONObject response) {
        if (progressBar != null) {
            // Hidden first so the bar clears on every outcome, including the early return and a
            // parse failure.
            progressBar.setVisibility(View.GONE);
        }

        try {
            // Success may come under either key. A reply with neither key counts as failure and
            // shows the server's message or the fallback.
            boolean status = response.optBoolean("status", false) || response.optBoolean("success", false);
            if (!status) {
                Toast.makeText(this, response.optString("message", getString(R.string.response_error)), Toast.LENGTH_SHORT).show();
                return;
            }

            // This throws before the list is cleared, so a reply without "data" leaves the
            // previous slots on screen.
            JSONArray dataArray = response.getJSONArray("data");
            list.clear();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);
                String resultPanna = obj.optString("result_panna", "");
                String resultDigit = obj.optString("result_digit", "");

                String resultText;
                // optString returns the text "null" for a JSON null, so empty and "null" both mean
                // no result yet. With neither value the slot shows the waiting text. With one
                // value, the missing side gets a placeholder: panna "123" with no digit gives "123
                // - -", and digit "6" with no panna gives "*** - 6".
                if ((resultPanna.isEmpty() || resultPanna.equals("null")) && (resultDigit.isEmpty() || resultDigit.equals("null"))) {
                    resultText = getString(R.string.msg_wait_dots);
                } else {
                    if (resultPanna.isEmpty() || resultPanna.equals("null")) resultPanna = "***";
                    if (resultDigit.isEmpty() || resultDigit.equals("null")) resultDigit = "-";
                    resultText = resultPanna + " - " + resultDigit;
                }

                // id and open_time are required, and a missing one aborts the parse into the
                // catch. is_bid_active defaults to false.
                StarlineTimeModel game = new StarlineTimeModel(
                        obj.getInt("id"),
                        obj.getString("open_time"),
                        resultText,
                        obj.optBoolean("is_bid_active", false)
                );
                list.add(game);
            }

            adapter.notifyDataSetChanged();

            // Reached only after a successful parse, so this toast means the server sent an empty
            // data array.
            if (list.isEmpty()) {
                Toast.makeText(this, R.string.msg_no_starline_slots, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.err_data_parse, Toast.LENGTH_SHORT).show();
        }
    }

    void onGamesError(VolleyError error) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Shows ApiError's text for the failure, or the network check message when it has none.
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_network_check_internet)), Toast.LENGTH_SHORT).show();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    public void onHistoryClicked(View view) {
        Intent intent = new Intent(StarlineActivity.this, StarlineBidHistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Only a toast reports the new state; the switch value is not saved or sent anywhere.
     */
    public void onNotificationsToggled(CompoundButton buttonView, boolean isChecked) {
        Toast.makeText(StarlineActivity.this, getString(isChecked ? R.string.msg_notifications_on : R.string.msg_notifications_off), Toast.LENGTH_SHORT).show();
    }
}
