/*
 * Turns a single target digit into SP, DP or TP panna bets and submits them. addPannas expands the
 * digit into every matching three-digit panna and prepends each one to betList as a BetModel. The
 * list adapter displays betList, and updateTotals sums it into the bid-count and points labels. On
 * submit, the total is checked against the wallet, a confirmation dialog opens, and one POST is
 * sent per bet to the main, Gali or Starline endpoint chosen from the intent flags. Each request
 * reports to a shared BidBatch. Only a success whose settle call returns true closes both dialogs,
 * stores the balance and finishes the activity.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SpDpTpActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigit, etPoints;
    private Spinner spinnerGameType;
    private RadioButton rbSP, rbDP, rbTP;
    private RecyclerView rvBetList;

    /**
     * Newest bets sit at index 0. Both adapters read this same list, so every change to it must be
     * followed by a notify call and updateTotals, or the labels and rows drift out of step.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName, optionName;
    private int gameId;
    private String openTime, closeTime;
    /**
     * These two flags come from the intent. They hide the type selector, force the OPEN session,
     * and choose the endpoint and parameter set. In submitBidsToServer Starline is checked first,
     * so it wins if both are set.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp_dp_tp);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // gameId defaults to -1 when the extra is missing, and that value is sent as-is in
        // game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();

        // For Gali and Starline the selector is hidden and addPannas ignores the spinner, always
        // using the OPEN label.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPannas());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigit = findViewById(R.id.etDigit);
        etPoints = findViewById(R.id.etPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rbSP = findViewById(R.id.rbSP);
        rbDP = findViewById(R.id.rbDP);
        rbTP = findViewById(R.id.rbTP);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) tvTitle.setText(getString(R.string.sp_dp_tp_title_format, gameName));
        updateWalletUI();

        // SP starts checked so that one of the three type branches in addPannas always applies.
        rbSP.setChecked(true);
    }

    private void setupSpinner() {
        List<String> sessions = new ArrayList<>();
        // OPEN is offered only while the open time is still ahead, and CLOSE is always present. A
        // null or unparsable openTime counts as not passed, so both entries appear.
        boolean openPassed = isTimePassed(openTime);
        if (!openPassed) sessions.add(getString(R.string.label_open_caps));
        sessions.add(getString(R.string.label_close_caps));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sessions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

    private boolean isTimePassed(String timeStr) {
        if (timeStr == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date timeData;
            try { timeData = sdf.parse(timeStr); } catch (Exception e) { return false; }

            Calendar openTimeCal = Calendar.getInstance();
            Calendar nowCal = Calendar.getInstance();
            openTimeCal.setTime(timeData);
            // Only hour and minute are kept from the parsed value and moved onto today's date with
            // seconds zeroed. For example, "03:30 PM" becomes 15:30:00 today, and at 15:31 after()
            // returns true.
            openTimeCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH),
                    openTimeCal.get(Calendar.HOUR_OF_DAY), openTimeCal.get(Calendar.MINUTE), 0);
            return nowCal.after(openTimeCal);
        } catch (Exception e) { return false; }
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, this::removeBet);
        rvBetList.setAdapter(adapter);
    }

    /**
     * The adapter calls this with the row position. Because betList is the adapter's own list,
     * removing by index and refreshing keeps the two aligned.
     */
    void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addPannas() {
        String digitStr = getTrimmedText(etDigit);
        String pointsStr = getTrimmedText(etPoints);
        // getSelectedItem reads whichever of the spinner's one or two entries is selected. That
        // label is later lowercased into the session parameter.
        String sessionType = (isGali || isStarline) ? getString(R.string.label_open_caps) : spinnerGameType.getSelectedItem().toString();

        if (digitStr.isEmpty()) { Toast.makeText(this, getString(R.string.err_enter_target_digit), Toast.LENGTH_SHORT).show(); return; }
        if (pointsStr.isEmpty()) { Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show(); return; }
        // Both fields must hold plain integers, since Integer.parseInt throws on anything else.
        // Points below 10 are refused before any panna is generated.
        if (Integer.parseInt(pointsStr) < 10) { Toast.makeText(this, getString(R.string.err_min_bet_10), Toast.LENGTH_SHORT).show(); return; }

        // The digit is not range-checked here. A value outside 0–9 simply produces no pannas and
        // the "no combinations" toast.
        int sum = Integer.parseInt(digitStr);
        List<String> pannas = new ArrayList<>();

        if (rbSP.isChecked()) pannas = getPannasByType(sum, "SP");
        else if (rbDP.isChecked()) pannas = getPannasByType(sum, "DP");
        else if (rbTP.isChecked()) pannas = getPannasByType(sum, "TP");

        if (pannas.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_no_combinations_found), Toast.LENGTH_SHORT).show(); return;
        }

        for (String p : pannas) {
            // Inserting each at index 0 reverses the ascending generation order, so the last panna
            // generated ends up first in the list.
            betList.add(0, new BetModel(p, pointsStr, sessionType));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        // The inputs are cleared only after a successful add, so rejected input stays in place for
        // the user to correct.
        etDigit.setText(""); etPoints.setText("");
        Toast.makeText(this, getString(R.string.added_pannas_count, pannas.size()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns every unordered digit triple of the requested kind whose sum modulo 10 equals
     * targetSum. SP means all three digits differ, DP means exactly two match, and TP means all
     * three match.
     */
    private List<String> getPannasByType(int targetSum, String type) {
        List<String> result = new ArrayList<>();
        // The digit 0 is represented as 10 so that it sorts last and formatPanna prints it at the
        // end of a panna; it also adds 10 to the sum, which leaves the value mod 10 unchanged.
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i = 0; i < digits.length; i++) {
            // Starting j at i and k at j yields only non-decreasing triples, so each combination
            // is produced once.
            for (int j = i; j < digits.length; j++) {
                for (int k = j; k < digits.length; k++) {
                    int n1 = digits[i], n2 = digits[j], n3 = digits[k];
                    // For example, target 0 gives SP "127" (1+2+7=10) and "190" (1+9+10=20), and
                    // TP "000" (30). Target 2 gives DP "110" (1+1+10=12).
                    if ((n1 + n2 + n3) % 10 == targetSum) {
                        if (type.equals("SP") && (n1 != n2 && n2 != n3 && n1 != n3)) result.add(formatPanna(n1, n2, n3));
                        else if (type.equals("DP") && ((n1 == n2 && n2 != n3) || (n2 == n3 && n1 != n2))) result.add(formatPanna(n1, n2, n3));
                        else if (type.equals("TP") && (n1 == n2 && n2 == n3)) result.add(formatPanna(n1, n2, n3));
                    }
                }
            }
        }
        return result;
    }

    private String formatPanna(int n1, int n2, int n3) {
        String s1 = n1 == 10 ? "0" : String.valueOf(n1);
        String s2 = n2 == 10 ? "0" : String.valueOf(n2);
        String s3 = n3 == 10 ? "0" : String.valueOf(n3);
        return s1 + s2 + s3;
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show(); return;
        }
        // This relies on updateTotals having written the current sum into the label. Every change
        // to betList in this class calls updateTotals.
        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        if (totalPoints > walletManager.getWalletBalance()) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show(); return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        setDialogWindowSize(dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirmList.setAdapter(confirmAdapter);

        int totalAmount = 0;
        // The total is recomputed from betList, giving the same figure as the points label; for
        // example, three bets of "10" give 30.
        for (BetModel bet : betList) totalAmount = addBetPoints(bet, totalAmount);
        int currentBalance = walletManager.getWalletBalance();

        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalAmount.setText(String.valueOf(totalAmount));
        tvBalanceBefore.setText(String.valueOf(currentBalance));
        // Shows the balance that would remain. It uses the balance read just above, not a fresh
        // server value.
        tvBalanceAfter.setText(String.valueOf(currentBalance - totalAmount));

        final int amount = totalAmount;
        // currentBalance and amount are captured when the dialog opens. The confirm button
        // compares these snapshots, not live values.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> onConfirmClicked(currentBalance, amount, dialog, v));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void onConfirmClicked(int currentBalance, int totalAmount, Dialog dialog, View v) {
        // This repeats the balance check against the snapshot taken when the dialog opened.
        if (currentBalance < totalAmount) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
        } else {
            submitBidsToServer(totalAmount, dialog);
        }
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog p = new ProgressDialog(this);
        p.setMessage(getString(R.string.msg_placing_bids)); p.setCancelable(false); p.show();

        String url;
        if (isStarline) {
            url = "https://bets.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://bets.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://bets.example/api/place_bid.php";
        }

        final String mobile = sessionManager.getMobile();

        // The callback refreshes the wallet label, the list and the totals. When BidBatch invokes
        // it is decided inside BidBatch.
        BidBatch batch = new BidBatch(this, betList, p, () -> { updateWalletUI(); adapter.notifyDataSetChanged(); updateTotals(); });
        // Each bet becomes its own POST request, all sent to the same url and each tied to its own
        // Bid handle from the batch.
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, p, dialog, totalAmount, response),
                    error -> onBidError(bid, p, error)) {
                // Authentication headers are built per request from the application context.
                @Override public Map<String, String> getHeaders() { return ApiHeaders.auth(getApplicationContext()); }
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    // Each endpoint gets its own key names. Starline sends the amount as both
                    // bet_amount and points, the type under three keys, and the digits as panna.
                    // The other two endpoints send bet_number. In all three, a null optionName
                    // falls back to "SP DP TP".
                    if (isStarline) {
                        String safeBetType = optionName != null ? optionName : "SP DP TP";
                        params.put("bet_type", safeBetType);
                        params.put("bid_type", safeBetType);
                        params.put("type", safeBetType);
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("panna", bet.getDigit());
                        params.put("game_type", "starline");
                    } else if (isGali) {
                        String safeBetType = optionName != null ? optionName : "SP DP TP";
                        params.put("bet_type", safeBetType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "gali");
                    } else {
                        String safeBetType = optionName != null ? optionName : "SP DP TP";
                        params.put("bet_type", safeBetType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "main");
                    }
                    // The session label stored on the bet, OPEN or CLOSE, is sent lowercased.
                    params.put("session", bet.getType().toLowerCase());
                    return params;
                }
            };
            // Each request has a 10000 ms timeout and zero retries, so Volley sends each bid at
            // most once.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog p, Dialog dialog, int totalAmount, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Either a true "success" or a true "status" field counts as success.
            boolean success = json.optBoolean("success") || json.optBoolean("status");
            if (success) {
                if (bid.settle(true)) {
                    p.dismiss(); dialog.dismiss();
                    // If remaining_balance is missing, the stored balance falls back to the local
                    // balance minus bid.placedPoints().
                    walletManager.setBalance(json.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints()));
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show(); finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A response that is not valid JSON settles the bid as failed and shows a generic
            // error toast.
            bid.settle(false); Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog p, VolleyError error) {
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)), Toast.LENGTH_SHORT).show();
    }

    private void updateTotals() {
        showListCount(betList, tvTotalBids);
        int total = 0;
        for (BetModel b : betList) total = addBetPoints(b, total);
        tvTotalPoints.setText(String.valueOf(total));
    }

    /**
     * Shows the rupee symbol followed by the balance as WalletManager currently holds it.
     */
    private void updateWalletUI() { tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance()); }

    private String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Bet points are kept as strings and parsed on every sum. For example, a total of 20 plus a
     * bet of "10" returns 30.
     */
    private int addBetPoints(BetModel bet, int total) {
        return total + Integer.parseInt(bet.getPoints());
    }

    private void showListCount(List<?> list, TextView textView) {
        textView.setText(String.valueOf(list.size()));
    }

    // Transparent background and the given layout size for the dialog window
    private void setDialogWindowSize(Window window, Dialog dialog, int width, int height) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(width, height);
    }
}
