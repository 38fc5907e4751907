/*
 * Runs a betting screen where the user builds a list of three-digit panna bids, each with its
 * points and an open or close session, then confirms and sends them. Bids are checked and added
 * through the digit and points fields, kept in one shared list that drives the list view, the
 * running totals and the confirm dialog, and removed by position from the adapter's callback.
 * Submitting first compares the total with the stored wallet balance, then shows a confirm dialog,
 * then posts each bid to an endpoint chosen by the gali or starline flag. Replies settle each bid
 * in a batch, and the settled case updates the stored balance and closes the screen.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SinglePannaActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigit, etPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;
    
    /**
     * Holds the bids in the order they are shown, newest first. The adapter, the totals, the
     * confirm dialog and the submit loop all read this same list.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    
    private String gameName, betType, openTime;
    private int gameId;
    /**
     * Both flags come from intent extras. When either is set, the session selector is hidden and
     * every bid is forced to the open session.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        
        // Extras are read before initViews and setupSpinner because the title uses gameName and
        // the spinner uses openTime. A missing game_id becomes 0.
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        if (betType == null) betType = "SINGLE PANNA";
        
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);
        
        initViews();
        setupSpinner();
        setupRecyclerView();
        
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }
        
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addBetToList());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigit = findViewById(R.id.etPannaDigit);
        etPoints = findViewById(R.id.etPannaPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.single_panna_title_format, gameName));
        }
        updateWalletUI();
    }

    private void setupSpinner() {
        List<String> spinnerArray = new ArrayList<>();
        // The open entry is offered only while the open time has not passed. The close entry is
        // always added, so the spinner is never empty and getSelectedItem in addBetToList has a
        // value.
        if (!isTimePassed(openTime)) {
            spinnerArray.add(getString(R.string.label_open_caps));
        }
        spinnerArray.add(getString(R.string.label_close_caps));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    /**
     * Reads a 12-hour time such as "09:15 PM" and moves it onto today's date at 21:15:00. At 21:00
     * it returns false and both sessions are listed, while at 21:20 it returns true and only close
     * is left. A null, empty or unparseable time returns false, which keeps open available.
     */
    private boolean isTimePassed(String openTimeStr) {
        if (openTimeStr == null || openTimeStr.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openDate = sdf.parse(openTimeStr);
            
            Calendar now = Calendar.getInstance();
            Calendar openCal = Calendar.getInstance();
            openCal.setTime(openDate);
            openCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    openCal.get(Calendar.HOUR_OF_DAY), openCal.get(Calendar.MINUTE), 0);

            return now.after(openCal);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        
        adapter = new PannaBetAdapter(betList, (position) -> removeBet(position));
        rvPannaList.setAdapter(adapter);
    }

    /**
     * Removes by adapter position and then recomputes the totals, because validateAndSubmit reads
     * the required amount back from the total points label.
     */
    void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addBetToList() {
        String digit = BidUiHelpers.uiStringHelpers.getTrimmedText(etDigit);
        String points = BidUiHelpers.uiStringHelpers.getTrimmedText(etPoints);
        // The checks below run in a fixed order and stop at the first failure: exactly three
        // characters, points present, at least 10 points, then three different digits.
        String selectedSession = (isGali || isStarline) ? getString(R.string.label_open_caps) : spinnerGameType.getSelectedItem().toString();

        if (digit.length() != 3) {
            etDigit.setError(getString(R.string.err_enter_3_digits));
            return;
        }
        if (points.isEmpty()) {
            etPoints.setError(getString(R.string.enter_points));
            return;
        }
        
        if (Integer.parseInt(points) < 10) {
            Toast.makeText(this, getString(R.string.err_min_bet_10), Toast.LENGTH_SHORT).show();
            return;
        }

        // The check runs on the sorted key. For example, "112" stays "112" and is rejected, while
        // "506" becomes "560" and is accepted with that key.
        String pannaKey = sortPanna(digit);
        if (pannaKey.charAt(0) == pannaKey.charAt(1) || pannaKey.charAt(1) == pannaKey.charAt(2) || pannaKey.charAt(0) == pannaKey.charAt(2)) {
            etDigit.setError(getString(R.string.err_invalid_single_panna));
            return;
        }

        BetModel newBet = new BetModel(pannaKey, points, selectedSession);
        // The bid is inserted at index 0 so the newest bid appears at the top. The fields are then
        // cleared and focus goes back to the digit field for the next entry.
        betList.add(0, newBet);
        adapter.notifyDataSetChanged();
        updateTotals();

        etDigit.setText("");
        etPoints.setText("");
        etDigit.requestFocus();
    }

    // Sorts the three digits ascending, with 0 ranked after 9
    private String sortPanna(String panna) {
        // Expects at least three characters, which addBetToList checks before calling this.
        // Mapping 0 to 10 makes it sort last: "120" gives 1, 2, 10, which sorts to "120".
        int[] digits = new int[3];
        for (int i = 0; i < 3; i++) {
            int val = Character.getNumericValue(panna.charAt(i));
            digits[i] = val == 0 ? 10 : val;
        }
        Arrays.sort(digits);
        StringBuilder sb = new StringBuilder();
        for (int d : digits) {
            sb.append(d == 10 ? "0" : d);
        }
        return sb.toString();
    }

    private void updateTotals() {
        // Totals start from 0, so an empty list shows 0 points.
        int totalPoints = 0;
        for (BetModel bet : betList) {
            totalPoints = BidUiHelpers.uiStringHelpers.addBetPoints(bet, totalPoints);
        }
        BidUiHelpers.uiStringHelpers.showListCount(betList, tvTotalBids);
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The required amount is read from the label set by updateTotals, not recomputed. The
        // empty-list check above guarantees a bid was added, so the label holds a number.
        int totalRequired = Integer.parseInt(tvTotalPoints.getText().toString());
        int walletBalance = walletManager.getWalletBalance();
        
        if (totalRequired > walletBalance) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }
        
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        BidUiHelpers.uiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        
        ((TextView)dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        BidUiHelpers.uiStringHelpers.showListCount(betList, (TextView)dialog.findViewById(R.id.tvDialogTotalBids));
        
        // The total is summed again from the list. The balance after is the stored balance minus
        // this sum: for example 500 minus 120 shows 380.
        int totalPoints = 0;
        for (BetModel bet : betList) {
            totalPoints = BidUiHelpers.uiStringHelpers.addBetPoints(bet, totalPoints);
        }
        ((TextView)dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(totalPoints));
        
        int currentBalance = walletManager.getWalletBalance();
        tvBalanceBefore.setText(String.valueOf(currentBalance));
        tvBalanceAfter.setText(String.valueOf(currentBalance - totalPoints));

        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        // Copied into a final local so the click lambda can capture the sum shown in the dialog.
        final int confirmedTotal = totalPoints;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> confirmBids(confirmedTotal, dialog, v));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void confirmBids(int totalPoints, Dialog dialog, View v) {
        submitBidsToServer(totalPoints, dialog);
    }

    private void submitBidsToServer(int totalPoints, Dialog confirmDialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        // Made non-cancelable so the screen stays blocked until a reply settles the batch and
        // dismisses it.
        pd.setCancelable(false);
        pd.show();

        // Starline is checked before gali, so if both flags are set the starline endpoint and the
        // "starline" game_type are used.
        String url = isStarline ? "https://betting.example/api/place_starline_bid.php" : 
                    (isGali ? "https://betting.example/api/place_gali_disawar_bid.php" : "https://betting.example/api/place_bid.php");
        
        String mobile = sessionManager.getMobile();

        // Each bid is sent as its own POST. Only the last reply to come in, once every bid was
        // placed, dismisses the progress dialog and finishes the screen. Failure messages from all
        // requests are shown.
        BidBatch batch = new BidBatch(this, betList, pd, () -> { updateWalletUI(); adapter.notifyDataSetChanged(); updateTotals(); });
        for (int i = 0; i < betList.size(); i++) {
            BetModel bid = betList.get(i);
            // Each request gets its own batch entry, and its listeners capture that entry so each
            // reply settles only its own bid.
            final BidBatch.Bid batchBid = batch.bid(bid, bid.getPoints());
            
            StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onBidSubmitResponse(batchBid, pd, confirmDialog, totalPoints, response),
                error -> onBidError(batchBid, pd, error)
            ) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    // Starline sends the bet type under three keys, the points under two keys and
                    // the digits as panna. Other games send the digits as bet_number.
                    if (isStarline) {
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bid.getPoints());
                        params.put("points", bid.getPoints());
                        params.put("panna", bid.getDigit());
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bid.getDigit());
                        params.put("bet_amount", bid.getPoints());
                    }
                    
                    // The session label chosen when the bid was added is sent lowercased.
                    params.put("session", bid.getType().toLowerCase());
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }
            };

            // Uses a 10 s timeout with no retry, so a slow reply places no bid twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int totalPoints, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Either a true success or a true status counts as placed. A missing key reads as
            // false and falls through to the failure branch.
            if (json.optBoolean("success") || json.optBoolean("status")) {
                // Only a true result from settle dismisses both dialogs, stores the new balance
                // and closes the screen. A success that does not settle the batch changes nothing
                // here.
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    // If the server omits remaining_balance, the new balance is the locally stored
                    // balance minus the points placed.
                    int newBalance = json.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints());
                    walletManager.setBalance(newBalance);
                    Toast.makeText(SinglePannaActivity.this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // On failure, the server's message is shown when present, otherwise the default
                // bid-failed text.
                bid.settle(false);
                Toast.makeText(SinglePannaActivity.this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A parse failure is reported for every request.
            bid.settle(false);
            Toast.makeText(SinglePannaActivity.this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // A network or HTTP error settles the bid as failed and shows the message built from the
        // error, or the default network text.
        bid.settle(false);
        Toast.makeText(SinglePannaActivity.this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    private void updateWalletUI() {
        // Shows the stored wallet balance after the rupee symbol. It is called from initViews and
        // again from the batch's completion callback.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }
}
