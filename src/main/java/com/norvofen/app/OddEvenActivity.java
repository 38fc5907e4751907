package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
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

/**
 * Screen for odd/even bets: the odd choice expands into the single digits 1 3 5 7 9 and the even
 * choice into 0 2 4 6 8, each with the entered points. Each bet becomes its own POST, and the
 * wallet is updated only from the last reply to come in.
 */
public class OddEvenActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPoints;
    private RadioButton rbOdd, rbEven;
    private RecyclerView rvBetList;

    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName;
    private String optionName;
    private int gameId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odd_even);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // A missing game_id becomes -1.
        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        if (optionName == null) optionName = "ODD EVEN";
        gameId = getIntent().getIntExtra("game_id", -1);

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addOddEvenDigits());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);

        etPoints = findViewById(R.id.etPoints);
        rbOdd = findViewById(R.id.rbOdd);
        rbEven = findViewById(R.id.rbEven);

        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.odd_even_title_format, gameName));
        }

        updateWalletUI();
        // Odd is selected by default, so adding bets always produces one of the two digit sets.
        rbOdd.setChecked(true);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(14, this));
        rvBetList.setAdapter(adapter);
    }

    /** Called through AppCallbackListener (kind 14): removes the bet at the given position. */
    public void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addOddEvenDigits() {
        // Rejects empty input and anything under 10 points; every digit in one add gets the same
        // points string.
        String pointsStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etPoints);
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            return;
        }

        int points = Integer.parseInt(pointsStr);
        if (points < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> numbersToAdd = new ArrayList<>();

        if (rbOdd.isChecked()) {
            String[] oddDigits = {"1", "3", "5", "7", "9"};
            for (String n : oddDigits) {
                numbersToAdd.add(n);
            }
        } else if (rbEven.isChecked()) {
            String[] evenDigits = {"0", "2", "4", "6", "8"};
            for (String n : evenDigits) {
                numbersToAdd.add(n);
            }
        }

        // Skips digits already in the list, so adding the same choice again keeps one bet per
        // digit, and the earlier bet keeps its old points.
        for (String digit : numbersToAdd) {
            boolean duplicate = false;
            for (BetModel bet : betList) {
                if (bet.getDigit().equals(digit)) { duplicate = true; break; }
            }
            if (!duplicate) {
                betList.add(0, new BetModel(digit, pointsStr, getString(R.string.session_open).toUpperCase()));
            }
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        etPoints.setText("");
        Toast.makeText(this, getString(R.string.odd_even_added), Toast.LENGTH_SHORT).show();
    }

    /**
     * Must run after every list change, because validateAndSubmit reads the total back from
     * tvTotalPoints.
     */
    private void updateTotals() {
        BidUiHelpers.UiStringHelpers.showListCount(betList, tvTotalBids);

        int total = 0;
        for (BetModel b : betList) {
            total = BidUiHelpers.UiStringHelpers.addBetPoints(b, total);
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }

        int totalRequired = Integer.parseInt(tvTotalPoints.getText().toString());
        int currentBalance = walletManager.getWalletBalance();

        if (totalRequired > currentBalance) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        BidUiHelpers.UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int total = 0;
        for (BetModel b : betList) {
            total = BidUiHelpers.UiStringHelpers.addBetPoints(b, total);
        }

        // The balance is captured when the dialog opens.
        int balanceBefore = walletManager.getWalletBalance();
        int balanceAfter = balanceBefore - total;

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        tvDialogBalanceBefore.setText(getString(R.string.rupee_symbol) + balanceBefore);
        tvDialogBalanceAfter.setText(getString(R.string.rupee_symbol) + balanceAfter);

        final int finalTotal = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(
                v -> onConfirmClick(balanceBefore, finalTotal, dialog, v));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(
                new DialogDismissClickListener(dialog, 8));
        dialog.show();
    }

    /**
     * Rechecks the balance captured when the dialog opened before sending.
     */
    private void onConfirmClick(int walletBalance, int finalTotal, Dialog dialog, View v) {
        if (walletBalance < finalTotal) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
        } else {
            submitBidsToServer(finalTotal, dialog);
        }
    }

    private void submitBidsToServer(int finalTotal, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        String userMobile = sessionManager.getMobile();

        // Sends one request per bet; only the last reply to come in closes the progress dialog.
        BidBatch batch = new BidBatch(this, betList, pd, () -> { updateWalletUI(); adapter.notifyDataSetChanged(); updateTotals(); });
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest request = new StringRequest(Request.Method.POST, "https://betting.example/api/place_bid.php",
                    new BidSubmitResponseListener(this, bid, pd, dialog, finalTotal, 7),
                    new BidSubmitErrorListener(this, bid, pd, 8)) {

                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", userMobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName);
                    params.put("bet_number", bet.getDigit());
                    params.put("bet_amount", bet.getPoints());
                    // Every bet is sent with session "open" and game_type "main".
                    params.put("session", "open");
                    params.put("game_type", "main");
                    return params;
                }
            };
            // 10-second timeout and no retry, so a slow reply places no bet twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * Called through BidSubmitResponseListener (index 7). Either a true "success" or a true
     * "status" field counts as accepted; only the last reply, once every bet was placed, updates
     * the wallet and finishes.
     */
    public void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog dialog, int finalTotal, String response) {
        try {
            JSONObject res = new JSONObject(response);
            if (res.optBoolean("success") || res.optBoolean("status")) {
                if (bid.settle(true)) {
                    pd.dismiss();
                    dialog.dismiss();
                    // Uses the server's remaining_balance when present; otherwise it subtracts the
                    // points placed locally.
                    walletManager.setBalance(res.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints()));
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, res.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    /** Called through BidSubmitErrorListener (kind 8); every bet's error is shown. */
    public void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        String msg = ApiError.message(error, getString(R.string.error_placing_bids));
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }
}
