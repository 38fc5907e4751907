/*
 * Builds a list of jodi bids one at a time from a two-digit field and a points field, each checked
 * and added when Add More is tapped. betList feeds PannaBetAdapter, and updateTotals writes the
 * count and sum to the footer after each add or delete. Submit checks that sum against the wallet,
 * shows a confirm dialog carrying the total, and on confirm posts each bid separately. Each reply
 * or error settles that bid's BidBatch.Bid; in this file only a settle(true) that returns true
 * dismisses the dialogs, deducts the placed points and finishes.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import helpers.UiHelpers;

public class JodiDigitsActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etJodiDigit, etJodiPoints;
    private RecyclerView rvJodiList;

    /**
     * The one list behind both adapters and the BidBatch; index 0 holds the newest bid.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    private String gameName;
    private int gameId;
    /**
     * Falls back to JODI DIGITS when the intent has no option_name; it is posted as bet_type.
     */
    private String betType;

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private boolean isGali = false, isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_digits);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        betType = getIntent().getStringExtra("option_name");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);
        if (betType == null) betType = "JODI DIGITS";

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Adding is manual here: nothing enters the list until this button is tapped.
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addJodiToList());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etJodiDigit = findViewById(R.id.etJodiDigit);
        etJodiPoints = findViewById(R.id.etJodiPoints);
        rvJodiList = findViewById(R.id.rvJodiList);

        if (gameName != null) tvTitle.setText(getString(R.string.game_title_placeholder, gameName, getString(R.string.jodi_digit_label)));
        updateWalletUI();
    }

    private void updateWalletUI() {
        // Formatted through a string resource with the stored balance; called at start and from
        // the BidBatch callback.
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
    }

    private void setupRecyclerView() {
        rvJodiList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(8, this));
        rvJodiList.setAdapter(adapter);
    }

    // Delete callback from the bet list adapter
    public void removeBet(int position) {
        // Removes by index, redraws, and then recomputes the footer so the totals match the list
        // again.
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addJodiToList() {
        String digit = UiHelpers.getTrimmedText(etJodiDigit);
        String pointsStr = UiHelpers.getTrimmedText(etJodiPoints);

        // Exactly two characters after trimming: 5 or 123 is rejected, while 05 or 47 is accepted;
        // this check runs before the points checks.
        if (digit.length() != 2) {
            Toast.makeText(this, getString(R.string.enter_digits), Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejections here leave both fields as typed, so the user can correct them.
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            return;
        }

        int points = Integer.parseInt(pointsStr);
        // A minimum of 10 points per bid: 9 is refused and 10 accepted.
        if (points < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored with the fixed label JODI and the points as typed text; repeated jodis are kept
        // as separate bids.
        betList.add(0, new BetModel(digit, pointsStr, "JODI"));
        adapter.notifyDataSetChanged();
        updateTotals();

        etJodiDigit.setText("");
        etJodiPoints.setText("");
        // Both fields are cleared and focus returns to the digit field, ready for the next pair.
        etJodiDigit.requestFocus();
    }

    private void updateTotals() {
        int total = 0;
        for (BetModel b : betList) total = UiHelpers.addBetPoints(b, total);
        UiHelpers.showListCount(betList, tvTotalBids);
        // Written as a plain integer because validateAndSubmit parses this text back into the
        // total it checks.
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }

        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        // A total equal to the balance is allowed; one point more shows the insufficient-balance
        // toast.
        if (totalPoints > walletManager.getWalletBalance()) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        UiHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        // The total is recomputed from betList here, and this value, not the footer text, travels
        // with the confirm button into submission.
        int totalAmount = 0;
        for (BetModel b : betList) {
            totalAmount = UiHelpers.addBetPoints(b, totalAmount);
        }

        tvDialogGameName.setText(gameName);
        UiHelpers.showListCount(betList, tvDialogTotalBids);
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));
        
        int currentBal = walletManager.getWalletBalance();
        tvBalBefore.setText(String.valueOf(currentBal));
        // Display only. Example: 200 - 35 shows 165; the wallet itself changes only once every
        // response is in.
        tvBalAfter.setText(String.valueOf(currentBal - totalAmount));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(new JodiDigitsConfirmClickListener(this, totalAmount, dialog, 0));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissClickListener(dialog, 6));
        dialog.show();
    }

    // Confirm button callback from the bid confirmation dialog
    public void onConfirmClicked(int total, Dialog dialog, View v) {
        // Forwards the total computed when the dialog was built; it is passed unchanged to every
        // response listener.
        submitBidsToServer(total, dialog);
    }

    private void submitBidsToServer(int total, Dialog confirmDialog) {
        // One progress dialog for the whole submission, shared with BidBatch and with every
        // listener.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.show();

        // Starline takes precedence over gali; with neither flag set, the main endpoint is used.
        String url = isStarline ? "https://bets.example/api/place_starline_bid.php" : 
                     (isGali ? "https://bets.example/api/place_gali_disawar_bid.php" : "https://bets.example/api/place_bid.php");

        String mobile = sessionManager.getMobile();

        // Each bid is its own POST. The last response to come in, once every bid was placed,
        // dismisses the dialog and updates the wallet; BidBatch deals with a submission that has
        // failures.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            // The refresh callback given to BidBatch rewrites the wallet text, the list and the
            // footer from current state.
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // A final variable per iteration, so the request's getParams, run later by Volley,
            // posts this bet's own digit and points.
            final BetModel bet = betList.get(i);
            // Registered with the batch before the request is queued, so its Bid exists before any
            // reply arrives.
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new BidSubmitResponseListener(this, bid, pd, confirmDialog, total, 6),
                    new BidSubmitErrorListener(this, bid, pd, 7)) {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    if (isStarline) {
                        // Starline sends the type under three keys and the points under two;
                        // game_type is set in each branch rather than once after.
                        params.put("bid_type", betType);
                        params.put("bet_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("digit", bet.getDigit());
                        params.put("game_type", "starline");
                    } else if (isGali) {
                        // Gali and main send the same fields and differ only in game_type.
                        params.put("bet_type", betType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "gali");
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "main");
                    }
                    // The session is the literal open for every bid, whatever the game.
                    params.put("session", "open");
                    return params;
                }
            };

            // 10-second timeout and no retry, so a slow reply places no bid twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Each request is queued straight away; replies may arrive in any order and are
            // matched to bets through the Bid each listener holds.
            ApiQueue.of(this).add(stringRequest);
        }
    }

    // Callback method for BidSubmitResponseListener (type 6)
    public void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int total, String response) {
        try {
            JSONObject resObj = new JSONObject(response);
            // Success if success is true, or if status is the string success in any letter case; a
            // boolean status of true reads as the text true and does not count.
            boolean success = resObj.optBoolean("success", false) || "success".equalsIgnoreCase(resObj.optString("status"));
            if (success) {
                // Earlier successes stop here; the dialogs are closed and the screen finished only
                // when settle(true) returns true.
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    // The balance is reduced locally by the points the batch reports as placed,
                    // e.g. 300 with 50 placed stores 250; no balance from the reply is read.
                    walletManager.setBalance(walletManager.getWalletBalance() - bid.placedPoints());
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // A rejection settles the bid as failed and shows the server's message, or
                // bid_failed if it has none.
                bid.settle(false);
                Toast.makeText(this, resObj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Callback method for BidSubmitErrorListener (type 7)
    public void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // Network failures, timeouts and error HTTP statuses all arrive here and settle the bid as
        // failed.
        bid.settle(false);
        // Shown for every failed request; BidBatch dismisses the progress dialog after the last reply.
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)), Toast.LENGTH_SHORT).show();
    }
}
