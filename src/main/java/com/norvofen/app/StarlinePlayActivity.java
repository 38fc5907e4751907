/*
 * Shows the bid screen for one Starline slot, using the game_id, game_name and open_time extras
 * that StarlineTimeAdapter puts on its Intent. onCreate reads those extras, marks the slot closed
 * once its time of day has passed, and lists four bid types through GameOptionAdapter. placeBid
 * posts a bid as JSON with the session's mobile number and bearer token. On success, onBidResponse
 * stores the returned balance in WalletManager and closes the screen; onBidError shows a message.
 * The balance label is refreshed in onCreate, in onResume and after a successful bid.
 */
package com.norvofen.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StarlinePlayActivity extends BaseActivity {

    private static final String BID_URL = "https://bets.example/api/place_starline_bid.php";

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private TextView tvWalletBalance;
    /**
     * -1 marks a missing game_id extra, and placeBid sends nothing while it holds.
     */
    private int gameId = -1;
    private String gameName = "STARLINE";

    /**
     * Reads openTime as a 12-hour clock in English, moves it onto today's date with zero seconds,
     * and compares it with now. For example, "02:30 PM" becomes 14:30:00 today, so at 14:31 it
     * returns true. Null, empty or unparseable input returns false, so the slot is treated as
     * open.
     */
    private boolean isTimePassed(String openTime) {
        if (openTime == null || openTime.isEmpty()) return false;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Date date = sdf.parse(openTime);
            java.util.Calendar now = java.util.Calendar.getInstance();
            java.util.Calendar slotTime = java.util.Calendar.getInstance();
            slotTime.setTime(date);
            slotTime.set(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH),
                    slotTime.get(java.util.Calendar.HOUR_OF_DAY), slotTime.get(java.util.Calendar.MINUTE), 0);
            return now.after(slotTime);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_play);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        // Runs before the extras are read, because only tvWalletBalance and walletManager are
        // needed here.
        updateBalanceUI();

        gameName = getIntent().getStringExtra("game_name");
        String openTime = getIntent().getStringExtra("open_time");
        gameId = getIntent().getIntExtra("game_id", -1);

        // getStringExtra returns null when the extra is absent, so the title falls back to the
        // default.
        if (gameName == null) gameName = "STARLINE";

        TextView tvGameTitle = findViewById(R.id.tvGameTitle);
        if (tvGameTitle != null) {
            tvGameTitle.setText(gameName);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // A passed slot hides the options grid and puts a red closed notice in the grid's parent.
        // The adapter is still set below, but its list stays hidden.
        if (isTimePassed(openTime)) {
            findViewById(R.id.rvOptions).setVisibility(View.GONE);
            TextView tvClosed = new TextView(this);
            tvClosed.setText(R.string.label_game_closed_today);
            tvClosed.setTextColor(Color.RED);
            tvClosed.setGravity(android.view.Gravity.CENTER);
            tvClosed.setTextSize(18);
            ((ViewGroup)findViewById(R.id.rvOptions).getParent()).addView(tvClosed);
        }

        View btnHistory = findViewById(R.id.btnHistory);
        if (btnHistory != null) {
            btnHistory.setOnClickListener(v -> {
                startActivity(new Intent(this, StarlineBidHistoryActivity.class));
            });
        }

        TextView tvStatusInfo = findViewById(R.id.tvStatusInfo);
        if (tvStatusInfo != null) {
            // A null openTime is shown as "--".
            tvStatusInfo.setText(getString(R.string.label_slot_time, openTime != null ? openTime : "--"));
        }

        RecyclerView rvOptions = findViewById(R.id.rvOptions);
        rvOptions.setLayoutManager(new GridLayoutManager(this, 2));

        List<GameOptionModel> options = new ArrayList<>();
        options.add(new GameOptionModel(getString(R.string.single_digit_label), "SINGLE DIGIT", R.drawable.game_play, false));
        options.add(new GameOptionModel(getString(R.string.single_panna_label), "SINGLE PANNA", R.drawable.game_play, false));
        options.add(new GameOptionModel(getString(R.string.double_panna_label), "DOUBLE PANNA", R.drawable.game_play, false));
        options.add(new GameOptionModel(getString(R.string.triple_panna_label), "TRIPLE PANNA", R.drawable.game_play, false));

        GameOptionAdapter adapter = new GameOptionAdapter(this, options, gameName, openTime, openTime, false, true, gameId);
        rvOptions.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the balance when the user comes back from other screens, such as the bid
        // history.
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    /**
     * Sends nothing and shows a toast when gameId is -1 or the session has no mobile number.
     * Otherwise it builds the body and queues a POST, whose result reaches onBidResponse with the
     * same points value.
     */
    public void placeBid(String bidType, String digit, String panna, int points) {
        if (gameId == -1) {
            Toast.makeText(this, R.string.err_game_id_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        String mobile = sessionManager.getMobile();
        if (mobile == null || mobile.isEmpty()) {
            Toast.makeText(this, R.string.err_session_expired_login, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("mobile", mobile);
            body.put("game_id", gameId);
            body.put("bid_type", bidType);
            body.put("points", points);

            // A null or empty digit or panna is left out of the body, so a bid carries only the
            // parts it was given.
            if (digit != null && !digit.isEmpty()) body.put("digit", digit);
            if (panna != null && !panna.isEmpty()) body.put("panna", panna);

            RequestQueue queue = ApiQueue.of(this);
            AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.POST, BID_URL, body,
                    response -> onBidResponse(points, response),
                    this::onBidError) {
                // Each request sends the session's current token as a bearer header and declares a
                // JSON body.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            queue.add(request);

        } catch (Exception e) {
            // Failures while building or queuing the request end here. The message is shown, and
            // the screen stays open.
            e.printStackTrace();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidResponse(int points, JSONObject response) {
        try {
            // The bid counts as accepted when either status or success is true. A missing key
            // reads as false, so a body with neither shows the server message or the generic
            // failure text.
            if (!response.optBoolean("status", false) && !response.optBoolean("success", false)) {
                Toast.makeText(this, response.optString("message", getString(R.string.bid_failed)),
                        Toast.LENGTH_LONG).show();
            } else {
                // getJSONObject throws when data is missing; the catch then reports a parse error
                // and no balance is stored.
                JSONObject data = response.getJSONObject("data");
                // Prefer the balance after the bid, fall back to the plain wallet balance
                walletManager.setWalletBalance((int) data.optDouble("remaining_balance",
                        data.optDouble("wallet_balance", 0.0)));
                updateBalanceUI();
                Toast.makeText(this, getString(R.string.msg_bid_placed_points, points),
                        Toast.LENGTH_SHORT).show();
                // Closes the bid screen after one successful bid, while a refused bid leaves it
                // open for another try.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(VolleyError error) {
        // ApiError.message is given the network-check text as its fallback message.
        Toast.makeText(this,
                ApiError.message(error, getString(R.string.err_network_check_internet)),
                Toast.LENGTH_SHORT).show();
    }
}
