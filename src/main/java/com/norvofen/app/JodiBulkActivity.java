/*
 * Collects jodi bids for one game without an Add button: typing the second digit of a jodi adds it
 * at the points value held in a separate field. Bids live in betList, shown through
 * PannaBetAdapter, and updateTotals copies their count and sum to the footer after each add or
 * delete. Submit checks the sum against the stored balance, opens a confirm dialog, and on confirm
 * sends one POST per bid. Each reply or error settles that bid's BidBatch.Bid; in this file the
 * dialogs are closed, the wallet set and the screen finished only when settle(true) returns true.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class JodiBulkActivity extends BaseActivity {
    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints, etJodiEntry;
    private RecyclerView rvJodiList;

    /**
     * One list instance shared by the on-screen adapter, the confirm dialog's ConfirmBidAdapter
     * and the BidBatch built at submit time; the newest bid sits at index 0.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private String gameName;
    private int gameId;
    /**
     * Posted as bet_type, and for starline also as bid_type and type; falls back to JODI BULK when
     * the intent carries no option_name.
     */
    private String betType;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private boolean isGali = false, isStarline = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        betType = getIntent().getStringExtra("option_name");
        if (betType == null) betType = "JODI BULK";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupRecyclerView();
        setupAutoAddLogic();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etBulkPoints = findViewById(R.id.etBulkPoints);
        etJodiEntry = findViewById(R.id.etJodiEntry);
        rvJodiList = findViewById(R.id.rvJodiList);
        if (gameName != null) tvTitle.setText(getString(R.string.jodi_bulk_title_format, gameName));
        // Set once here with a rupee prefix; afterwards only the callback handed to BidBatch
        // rewrites it.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void setupAutoAddLogic() {
        etJodiEntry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Jab 2 digits ho jayein toh turant add kar do
                if (s.length() == 2) {
                    // addJodiAutomatically clears this field after it accepts or rejects the
                    // entry, which fires this watcher again with length 0; the length check
                    // ignores that, so one jodi is not added twice. Typing 4 then 7 adds jodi 47.
                    addJodiAutomatically(s.toString());
                }
            }
        });
    }

    public void addJodiAutomatically(String jodi) {
        String pt = UiHelpers.getTrimmedText(etBulkPoints);

        // With no points set, the typed jodi is discarded rather than kept, and the field is
        // emptied for a fresh attempt.
        if (pt.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            etJodiEntry.setText("");
            return;
        }

        // The minimum stake is 10: a points value of 9 clears the jodi and shows the toast, while
        // 10 is accepted.
        if (Integer.parseInt(pt) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            etJodiEntry.setText("");
            return;
        }

        // Inserted at the front so the latest entry shows on top; the same jodi may be added more
        // than once, and each copy becomes its own POST.
        betList.add(0, new BetModel(jodi, pt, getString(R.string.jodi_digits_label)));
        adapter.notifyDataSetChanged();
        
        updateTotals();
        
        etJodiEntry.setText(""); 
    }

    private void setupRecyclerView() {
        rvJodiList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(7, this));
        rvJodiList.setAdapter(adapter);
    }

    // Delete callback from the bet list adapter
    public void removeBet(int position) {
        // position indexes betList directly; removal shifts later items down, and the full redraw
        // plus updateTotals keeps the list and footer in step.
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void updateTotals() {
        int total = 0;
        for (BetModel b : betList) total = UiHelpers.addBetPoints(b, total);
        UiHelpers.showListCount(betList, tvTotalBids);
        // This text also serves as the stored total: validateAndSubmit parses it back, so it must
        // stay a plain integer.
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        // An equal total is allowed: with a balance of 100, a total of 100 passes and 110 shows
        // the insufficient-balance toast.
        if (total > walletManager.getWalletBalance()) {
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

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        ((TextView) dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        UiHelpers.showListCount(betList, dialog.findViewById(R.id.tvDialogTotalBids));

        int total = 0;
        for (BetModel b : betList) total = UiHelpers.addBetPoints(b, total);
        ((TextView) dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));

        int currentBal = walletManager.getWalletBalance();
        tvBalanceBefore.setText(String.valueOf(currentBal));
        // The projected balance is for display only, e.g. 500 before and 120 bid shows 380; the
        // wallet is not changed here.
        tvBalanceAfter.setText(String.valueOf(currentBal - total));

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(new JodiBulkConfirmClickListener(this, dialog, 3));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissClickListener(dialog, 5));

        dialog.show();
    }

    // Confirm button callback from the bid confirmation dialog
    public void onConfirmClicked(Dialog dialog, View v) {
        // The confirm dialog is not closed here; it is passed on to each response listener, and
        // onBidSubmitResponse dismisses it on the completing success.
        submitBidsToServer(dialog);
    }

    private void submitBidsToServer(Dialog confirmDialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_processing));
        // Not cancellable, so the dialog stays until the last reply is in.
        pd.setCancelable(false);
        pd.show();

        // Starline is checked before gali, so a screen flagged as both posts to the starline
        // endpoint; with neither flag set, the main endpoint is used.
        String url = isStarline ? "https://bets.example/api/place_starline_bid.php" : 
                     (isGali ? "https://bets.example/api/place_gali_disawar_bid.php" : "https://bets.example/api/place_bid.php");

        String mobile = sessionManager.getMobile();

        int total = 0;
        for (BetModel b : betList) total = UiHelpers.addBetPoints(b, total);

        // One POST per bid. The last reply to come in, once every bid was placed, dismisses the
        // progress dialog and closes the screen; BidBatch deals with a submission that has failures.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            // Refreshes the balance text, the list and the footer from current state; when this
            // runs is left to BidBatch.
            tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // A fresh final variable per iteration, so each request's getParams, which Volley
            // calls later, sends its own bet's digit and points.
            final BetModel bet = betList.get(i);
            // Every bet is registered with the batch before its request is queued, so each Bid
            // exists before any reply for it can arrive.
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new BidSubmitResponseListener(this, bid, pd, confirmDialog, total, 5),
                    new BidSubmitErrorListener(this, bid, pd, 6)) {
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
                        // Starline posts the type under three keys and the points under two, with
                        // the jodi as digit; other games send it as bet_number.
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("digit", bet.getDigit());
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                    }
                    // The open-session string resource, lowercased, is sent for every bid on this
                    // screen.
                    params.put("session", getString(R.string.session_open).toLowerCase());
                    String gType = isStarline ? "starline" : (isGali ? "gali" : "main");
                    params.put("game_type", gType);
                    return params;
                }
            };
            
            // 10-second timeout and no retry, so a slow reply places no bid twice.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Queued without waiting, so replies may come back in any order; the Bid each listener
            // holds is what relates a reply to its bet.
            ApiQueue.of(this).add(stringRequest);
        }
    }

    // Callback method for BidSubmitResponseListener (type 5)
    public void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int total, String response) {
        try {
            JSONObject resObj = new JSONObject(response);
            boolean hasBoolSuccess = resObj.optBoolean("success", false);
            boolean hasBoolStatus = resObj.optBoolean("status", false);
            // Either flag is enough: {"status":true} alone counts as success, while
            // {"status":"success"} does not, because optBoolean reads that string as false.
            boolean success = hasBoolSuccess || hasBoolStatus;

            if (!success) {
                bid.settle(false);
                Toast.makeText(this, resObj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
                return;
            }
            // Earlier successes stop here; only when settle(true) reports completion does this
            // reply close both dialogs, store the balance and finish the activity.
            if (bid.settle(true)) {
                pd.dismiss();
                confirmDialog.dismiss();
                // Prefers the server's remaining_balance; without it, the stored balance becomes
                // the local balance minus bid.placedPoints(), e.g. 500 minus 120 stores 380.
                walletManager.setBalance(resObj.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints()));
                Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException e) {
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    // Callback method for BidSubmitErrorListener (type 6)
    public void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // Network failures, timeouts and error HTTP statuses all land here; the bid settles as
        // failed, and the toast uses ApiError's message with network_error as the fallback.
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
