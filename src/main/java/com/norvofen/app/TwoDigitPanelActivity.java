/*
 * Turns two typed digits into bets on every three-digit panna that holds both, each with the typed
 * points and the chosen session, and keeps them in one list that the RecyclerView shows and that
 * row remove buttons edit through removeBet. Submitting checks the points and the wallet, shows a
 * confirmation dialog, then posts one request per bet, each tied to a Bid from a shared BidBatch.
 * The response and error listeners route every reply back to onBidSubmitResponse or onBidError,
 * which settle that Bid. onCreate must read the extras before initViews, and build the adapter
 * before any bet is added.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Two digit panel: the two entered digits expand into a bet on every panna that holds both of
 * them, e.g. "12" gives 112, 122, 123 ... 120. Each bet is posted as its own request.
 */
public class TwoDigitPanelActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigits, etPoints;
    private Spinner spinnerType;
    private RecyclerView rvBetList;

    /**
     * Shared by the row adapter, the confirmation list and the BidBatch, so every change is
     * followed by notifyDataSetChanged and updateTotals.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    private String gameName;
    /**
     * Stays -1 when the intent has no game_id, and is then sent as "-1".
     */
    private int gameId;
    private String optionName;
    private SessionManager sessionManager;
    private WalletManager walletManager;

    // Sorts the three digits (0 ranks highest) and joins them into a panna
    private String formatPanna(int d1, int d2, int d3) {
        // Zero is mapped to 10 so that it sorts after 9, e.g. (0, 2, 1) becomes [10, 2, 1], then
        // [1, 2, 10], then "120".
        int[] arr = {d1 == 0 ? 10 : d1, d2 == 0 ? 10 : d2, d3 == 0 ? 10 : d3};
        Arrays.sort(arr);
        StringBuilder sb = new StringBuilder();
        for (int v : arr) {
            // Turns the 10 back into 0 before appending.
            if (v == 10) v = 0;
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Every distinct panna that holds both digits. When the two digits are the same, the panna
     * must hold that digit at least twice, e.g. "55" gives 155 ... 550 and 555.
     */
    private List<String> generatePannasForTwoDigits(char first, char second) {
        // A list rather than a set keeps the order in which pannas are first found; the contains
        // check costs little, since at most 10 pannas match.
        List<String> distinct = new ArrayList<>();
        // Walks all 1000 ordered triples, and many of them sort to the same panna, which is why
        // duplicates have to be filtered.
        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 9; j++) {
                for (int k = 0; k <= 9; k++) {
                    String p = formatPanna(i, j, k);
                    // Indexes are compared as characters, e.g. for "11" the panna "112" has '1' at
                    // 0 and the rest "12" still holds '1', so it matches, while for "123" the rest
                    // is "23" and it is rejected.
                    int at = p.indexOf(first);
                    // The second digit must be found among the two places left after the first.
                    if (at >= 0 && (p.substring(0, at) + p.substring(at + 1)).indexOf(second) >= 0
                            && !distinct.contains(p)) {
                        distinct.add(p);
                    }
                }
            }
        }
        return distinct;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_digit_panel);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        if (optionName == null) optionName = "TWO DIGIT PANEL";
        // Extras are read before initViews because the title uses gameName.
        gameId = getIntent().getIntExtra("game_id", -1);

        // initViews must run first because setupSpinner and setupRecyclerView use the views it
        // looks up.
        initViews();
        setupSpinner();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addTwoDigitPanel());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        spinnerType = findViewById(R.id.spinnerType);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.two_digit_panel_title_format, gameName));
        }
        updateWalletUI();
    }

    private void setupSpinner() {
        // Both sessions are offered no matter the time; this screen makes no open-time check.
        String[] types = {"OPEN", "CLOSE"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // Kind 25 makes row remove taps call removeBet with the row's position.
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(25, this));
        rvBetList.setAdapter(adapter);
    }

    private void addTwoDigitPanel() {
        String digits = BidUiHelpers.UiStringHelpers.getTrimmedText(etDigits);
        String typeValue = spinnerType.getSelectedItem().toString();
        String pointsText = BidUiHelpers.UiStringHelpers.getTrimmedText(etPoints);

        // Only the length is checked, so "7" and "123" are rejected, but two characters of any
        // kind pass.
        if (digits.length() != 2) {
            Toast.makeText(this, getString(R.string.enter_digits), Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty check comes first so parseInt never sees an empty string.
        if (pointsText.isEmpty() || Integer.parseInt(pointsText) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Two different digits give 10 pannas, one for each possible third digit, e.g. "12" gives
        // 112, 122, 120 and 123 to 129; "55" also gives 10, from 550 to 559.
        List<String> pannas = generatePannasForTwoDigits(digits.charAt(0), digits.charAt(1));
        for (String p : pannas) {
            // Inserting at index 0 puts each panna above the one before it, so this batch shows in
            // reverse of generation order, above any earlier bets.
            betList.add(0, new BetModel(p, pointsText, typeValue));
        }
        adapter.notifyDataSetChanged();
        updateTotals();
        // The inputs are cleared even when no panna matched and nothing was added.
        etDigits.setText("");
        etPoints.setText("");
    }

    /**
     * Called through AppCallbackListener (kind 25, its default branch) when a row's remove button
     * is tapped.
     */
    public void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void updateTotals() {
        BidUiHelpers.UiStringHelpers.showListCount(betList, tvTotalBids);
        int total = 0;
        for (BetModel b : betList) {
            total = BidUiHelpers.UiStringHelpers.addBetPoints(b, total);
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void updateWalletUI() {
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }
        int total = 0;
        for (BetModel b : betList) {
            // Recomputed from each bet rather than read from the label, and any bet under 10
            // points blocks the whole submission.
            int pts = Integer.parseInt(b.getPoints());
            if (pts < 10) {
                Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
                return;
            }
            total += pts;
        }
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);

        Window window = dialog.getWindow();
        BidUiHelpers.UiStringHelpers.setDialogWindowSize(0, window, dialog, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvAmt = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int totalAmount = 0;
        for (BetModel b : betList) {
            totalAmount = BidUiHelpers.UiStringHelpers.addBetPoints(b, totalAmount);
        }
        // Read once when the dialog opens; checkBalanceAndSubmit later compares against this
        // captured value, not a fresh read.
        int currentBalance = walletManager.getWalletBalance();

        tvBids.setText(String.valueOf(betList.size()));
        tvAmt.setText(String.valueOf(totalAmount));
        tvBalBefore.setText(String.valueOf(currentBalance));
        // May show a negative balance, since this dialog itself blocks nothing; the confirm button
        // does the check.
        tvBalAfter.setText(String.valueOf(currentBalance - totalAmount));

        final int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v ->
                checkBalanceAndSubmit(currentBalance, finalTotalAmount, dialog, v));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The tapped view v is passed in but not read.
     */
    private void checkBalanceAndSubmit(int currentBalance, int totalAmount, Dialog dialog, View v) {
        if (currentBalance < totalAmount) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
        } else {
            submitBidsToServer(totalAmount, dialog);
        }
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_placing_bids));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Read once and captured by every request built in the loop below.
        String mobile = sessionManager.getMobile();

        // One request per panna; the last reply, once every panna was placed, closes the dialogs,
        // and BidBatch deals with a submission that has failures.
        BidBatch batch = new BidBatch(this, betList, progressDialog, () -> {
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);
            // Each bet gets its own Bid from the shared batch, and that Bid is passed to both
            // listeners so the reply can settle it.
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            // Listener indexes 18 and 19 route this request's reply back to onBidSubmitResponse
            // and onBidError.
            StringRequest request = new StringRequest(Request.Method.POST, "https://betting.example/api/place_bid.php",
                    new BidSubmitResponseListener(this, bid, progressDialog, dialog, totalAmount, 18),
                    new BidSubmitErrorListener(this, bid, progressDialog, 19)) {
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
                    params.put("bet_type", optionName);
                    params.put("bet_number", bet.getDigit()); // Panna value goes into bet_number
                    params.put("bet_amount", bet.getPoints());
                    // The session is sent in lowercase, e.g. "CLOSE" becomes "close".
                    params.put("session", bet.getType().toLowerCase());
                    return params;
                }
            };

            // Uses a 10 s timeout with no retry, so a slow reply does not send the same bet twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * Called through BidSubmitResponseListener (index 18, its default branch). The last reply to
     * come in, once every bid was placed, closes both dialogs, subtracts the placed points locally
     * and finishes; a reply whose body does not report success counts as a failed bid.
     */
    public void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog progressDialog, Dialog dialog, int totalAmount, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // Either flag being true counts as success; a reply that has neither counts as a
            // failed bid.
            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                if (bid.settle(true)) {
                    progressDialog.dismiss();
                    dialog.dismiss();
                    // No server balance is read here; the wallet drops by bid.placedPoints(), e.g.
                    // 500 less 10 bets of 20 gives 300.
                    walletManager.setBalance(walletManager.getWalletBalance() - bid.placedPoints());
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, obj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            bid.settle(false);
            e.printStackTrace();
        }
    }

    /**
     * Called through BidSubmitErrorListener (kind 19). Every failed bid's error is shown; the
     * confirmation dialog stays open.
     */
    public void onBidError(BidBatch.Bid bid, ProgressDialog progressDialog, VolleyError error) {
        // Settling before the toast lets the batch count this bid as failed even when the message
        // lookup fails.
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)), Toast.LENGTH_SHORT).show();
    }
}
