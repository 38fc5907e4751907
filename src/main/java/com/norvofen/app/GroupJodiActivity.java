/*
 * Builds a list of group jodi bets from a two-digit entry and a points value, shows running
 * totals, and after a confirm dialog sends each bet to the server. addGroupJodi expands each entry
 * into its related jodis with calculateGroupJodi and puts them at the top of betList. The list
 * adapter, the totals, the confirm dialog and the submission all read that same list. Submission
 * picks the endpoint from the starline and gali flags and sends one POST per bet, each tied to its
 * own BidBatch.Bid. The reply handlers onBidSubmitResponse and onBidError settle that bid, and the
 * success path stores the new wallet balance and closes the screen.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a list of group jodi bets and submits them.
 */
public class GroupJodiActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etJodi, etPoints;
    private RecyclerView rvBetList;
    
    private PannaBetAdapter adapter;
    /**
     * Newest entries sit first, because each new jodi is inserted at index 0.
     */
    private List<BetModel> betList = new ArrayList<>();
    
    private WalletManager walletManager;
    private SessionManager sessionManager;
    /**
     * Stays -1 when the starting intent has no game_id extra, and is sent to the server as it is.
     */
    private int gameId;
    private String gameName, optionName;
    
    /**
     * Together with isStarline these choose the endpoint and the extra parameters; starline is
     * chosen over gali when both are set.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_jodi);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        Intent intent = getIntent();
        gameName = intent.getStringExtra("game_name");
        optionName = intent.getStringExtra("option_name"); 
        gameId = intent.getIntExtra("game_id", -1);
        isGali = intent.getBooleanExtra("is_gali", false);
        isStarline = intent.getBooleanExtra("is_starline", false);

        initViews();
        setupRecyclerView();
        
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addGroupJodi());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etJodi = findViewById(R.id.etJodi);
        etPoints = findViewById(R.id.etPoints);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) tvTitle.setText(getString(R.string.group_jodi_title_format, gameName));
        updateWalletUI();
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(6, this));
        rvBetList.setAdapter(adapter);
    }

    private void addGroupJodi() {
        String jodiStr = etJodi.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();

        // Only the length is checked here: exactly two characters, so "5" and "123" are both
        // refused.
        if (jodiStr.length() != 2) {
            Toast.makeText(this, getString(R.string.enter_digits), Toast.LENGTH_SHORT).show();
            return;
        }

        // At least 10 points per bet: "9" is refused and "10" is accepted.
        if (pointsStr.isEmpty() || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> calculated = calculateGroupJodi(jodiStr);

        // Every jodi from one entry gets the same points and session "OPEN", and each one goes to
        // the top of the list.
        for (String digit : calculated) {
            betList.add(0, new BetModel(digit, pointsStr, "OPEN"));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        etJodi.setText("");
        etPoints.setText("");
    }


    /**
     * Pairs each digit with the digit five away from it and returns every two-digit combination in
     * both orders, without repeats. Example: "12" gives firsts {1,6} and lasts {2,7}, which yields
     * 12, 21, 17, 71, 62, 26, 67 and 76, so 8 jodis. "11" gives only 11, 16, 61 and 66, and "05"
     * gives only 05, 50, 00 and 55.
     */
    private List<String> calculateGroupJodi(String input) {
        int d1 = Character.getNumericValue(input.charAt(0));
        int d2 = Character.getNumericValue(input.charAt(1));

        int f1 = d1;
        // Adding 5 and wrapping modulo 10 pairs 7 with 2 and 3 with 8.
        int f2 = (d1 + 5) % 10;
        int l1 = d2;
        int l2 = (d2 + 5) % 10;

        int[] firsts = {f1, f2};
        int[] lasts = {l1, l2};

        // The set drops the repeats that appear when the two digits are equal or five apart.
        Set<String> uniqueResults = new HashSet<>();

        for (int f : firsts) {
            for (int l : lasts) {
                uniqueResults.add("" + f + l);
                uniqueResults.add("" + l + f);
            }
        }

        // The order follows HashSet iteration, not the order in which the jodis were built.
        return new ArrayList<>(uniqueResults);
    }

    /**
     * position indexes betList, which is the same list the adapter shows, so an adapter position
     * points to the same bet.
     */
    public void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Recounts everything from betList on each call; e.g. 8 bets of 10 points show 8 bids and 80
     * points.
     */
    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel bet : betList) {
            total += Integer.parseInt(bet.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void updateWalletUI() {
        // Reads the locally stored balance, so it changes only after walletManager.setBalance or
        // when the screen is built again.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    /**
     * Opens a full-width confirm dialog listing betList with the bid count, total points, and the
     * balance before and after. The after figure can go negative, e.g. balance 50 and total 80
     * show -30; the balance check happens only on confirm.
     */
    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        // Transparent background, full width, height wraps content
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalPoints = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogWalletBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogWalletAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int totalToPlay = 0;
        for (BetModel bet : betList) {
            totalToPlay += Integer.parseInt(bet.getPoints());
        }
        int walletBefore = walletManager.getWalletBalance();

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalPoints.setText(String.valueOf(totalToPlay));
        tvDialogWalletBefore.setText(String.valueOf(walletBefore));
        tvDialogWalletAfter.setText(String.valueOf(walletBefore - totalToPlay));

        // walletBefore and totalToPlay are fixed when the dialog opens and are handed to the
        // confirm button's handler together with the dialog.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(new ConfirmDialogClickDispatcher(this, walletBefore, totalToPlay, dialog, 2));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissClickListener(dialog, 4));

        dialog.show();
    }


    /**
     * An equal balance is enough (80 against 80 goes through); a shortfall shows a toast and
     * leaves the dialog open.
     */
    void onConfirmClick(int walletBefore, int totalToPlay, Dialog dialog, View view) {
        if (walletBefore < totalToPlay) {
            Toast.makeText(GroupJodiActivity.this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
        } else {
            submitBidsToServer(totalToPlay, dialog);
        }
    }

    /**
     * Submits multiple Group Jodi bets to the API.
     */
    private void submitBidsToServer(int totalDeduction, Dialog dialog) {
        // A single dialog the user cannot cancel covers every request in the batch.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        // Starline is checked first, then gali, and the main endpoint is used when neither is set.
        String url = isStarline ? "https://app-server.example/api/place_starline_bid.php" : 
                     (isGali ? "https://app-server.example/api/place_gali_disawar_bid.php" : "https://app-server.example/api/place_bid.php");

        // Read once and captured by every request's parameters.
        String mobile = sessionManager.getMobile();

        // One POST goes out per bet, all sharing the progress dialog. The last reply to come in,
        // once every bet was placed, closes it and finishes the screen; BidBatch deals with a
        // submission that has failures.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            // Redraws the wallet, the list and the totals from whatever state they are in at that
            // moment.
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);
            // Each bid records its own points, which placedPoints later uses to work out the
            // fallback balance.
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest request = new StringRequest(Request.Method.POST, url,
                new BidSubmitResponseListener(this, bid, pd, dialog, totalDeduction, 4),
                new BidSubmitErrorListener(this, bid, pd, 5)) {
                
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(GroupJodiActivity.this.getApplicationContext());
                }

                @Override
                public Map<String, String> getParams() {
                    // Every endpoint gets the same base fields; session is always "open" and
                    // bet_type falls back to "GROUP JODI" when no option name was given.
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName != null ? optionName : "GROUP JODI");
                    params.put("bet_number", bet.getDigit());
                    params.put("bet_amount", bet.getPoints());
                    params.put("session", "open");
                    
                    if (isStarline) {
                        // Starline also repeats the type, points and number under bid_type, type,
                        // points and digit.
                        params.put("game_type", "starline");
                        params.put("bid_type", optionName != null ? optionName : "GROUP JODI");
                        params.put("type", optionName != null ? optionName : "GROUP JODI");
                        params.put("points", bet.getPoints());
                        params.put("digit", bet.getDigit());
                    } else if (isGali) {
                        params.put("game_type", "gali");
                    } else {
                        params.put("game_type", "main");
                    }
                    return params;
                }
            };
            // 10 s timeout and no retry, so a slow reply places no bet twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            ApiQueue.of(this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog dialog, int totalDeduction, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Either success or status being true counts as a placed bet.
            boolean success = json.optBoolean("success") || json.optBoolean("status");
            if (success) {
                // Success is silent until the last reply, and then only when every bet was placed.
                if (bid.settle(true)) {
                    pd.dismiss(); dialog.dismiss();
                    // Prefers the server's remaining_balance; otherwise uses the local balance
                    // minus the placed points, e.g. 500 − 80 = 420.
                    int newBalance = json.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints());
                    walletManager.setBalance(newBalance);
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    // The screen closes only on this path, after the wallet has been updated.
                    finish();
                }
            } else {
                // The failure toast shows for any bet; BidBatch closes the progress dialog after
                // the last reply.
                bid.settle(false);
                Toast.makeText(this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON counts as a failed bet for the batch.
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // A network or HTTP error also counts as a failed bet; ApiError supplies the message, with
        // a general error text as the fallback.
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)), Toast.LENGTH_SHORT).show();
    }
}
