/*
 * Collects sangam bids for one game and option, lists them with running totals, and posts them to
 * the server after a confirmation dialog. The option passed in the intent decides which input row
 * is shown and how addSangamBid builds a bet number from two fields with a dash between them.
 * betList is the one list read by the main adapter, the confirmation adapter, the totals and the
 * submit loop. Submission sends one POST per bet, and each response or error settles that bet's
 * entry in a BidBatch. Only a settle that returns true closes the dialogs, stores the new balance
 * and finishes the screen.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import com.norvofen.app.BidUiHelpers.UiStringHelpers;

public class SangamActivity extends BaseActivity {

    private WalletManager walletManager;
    private SessionManager sessionManager;

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPoints;

    private String gameName, optionName;
    private int gameId;
    private boolean isGali = false;
    /**
     * Both flags come from the intent. isStarline is tested first wherever both matter, so it wins
     * when both are true.
     */
    private boolean isStarline = false;

    // Containers for input fields
    private LinearLayout containerA, containerB, containerFull;
    
    // Half Sangam A fields
    private EditText etOpenDigit, etClosePanna;
    // Half Sangam B fields
    private EditText etOpenPanna, etCloseDigit;
    // Full Sangam fields
    private EditText etOpenPannaFull, etClosePannaFull;

    private RecyclerView rvBetList;
    private PannaBetAdapter adapter;
    /**
     * Newest bet first, since addSangamBid inserts at index 0. The same list object goes to both
     * adapters and to BidBatch, so it is changed in place and never replaced.
     */
    private List<BetModel> betList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sangam);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // Falls back to -1 when the extra is absent, and that value is then sent as game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish();
        });

        findViewById(R.id.btnAddMore).setOnClickListener(v -> addSangamBid());

        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPoints = findViewById(R.id.etPoints);

        containerA = findViewById(R.id.containerHalfSangamA);
        containerB = findViewById(R.id.containerHalfSangamB);
        containerFull = findViewById(R.id.containerFullSangam);

        etOpenDigit = findViewById(R.id.etOpenDigit);
        etClosePanna = findViewById(R.id.etClosePanna);
        
        etOpenPanna = findViewById(R.id.etOpenPanna);
        etCloseDigit = findViewById(R.id.etCloseDigit);
        
        etOpenPannaFull = findViewById(R.id.etOpenPannaFull);
        etClosePannaFull = findViewById(R.id.etClosePannaFull);

        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            // optionName is appended as it is, even when only gameName was supplied.
            tvTitle.setText(gameName + ", " + optionName);
        }
        
        updateWalletUI();

        // Toggle visibility based on sangam option type
        if (getString(R.string.half_sangam_a).equals(optionName)) {
            containerA.setVisibility(View.VISIBLE);
        } else if (getString(R.string.half_sangam_b).equals(optionName)) {
            containerB.setVisibility(View.VISIBLE);
        } else if (getString(R.string.full_sangam).equals(optionName)) {
            containerFull.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports a row position, which removeBet uses as an index into betList.
        adapter = new PannaBetAdapter(betList, pos -> removeBet(pos));
        rvBetList.setAdapter(adapter);
    }

    /**
     * pos must be a valid index of betList. The full refresh and the totals keep the list and the
     * summary in step after the removal.
     */
    void removeBet(int pos) {
        betList.remove(pos);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addSangamBid() {
        String points = UiStringHelpers.getTrimmedText(etPoints);
        if (points.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            return;
        }
        // The minimum is 10 points, so "9" is rejected and "10" is accepted.
        if (Integer.parseInt(points) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        String ans = "";

        if (getString(R.string.half_sangam_a).equals(optionName)) {
            String digit = etOpenDigit.getText().toString();
            String panna = etClosePanna.getText().toString();
            // The panna must be exactly three characters, while the digit only has to be
            // non-empty.
            if (digit.isEmpty() || panna.length() != 3) {
                Toast.makeText(this, getString(R.string.err_valid_digit_panna), Toast.LENGTH_SHORT).show();
                return;
            }
            // Parts go in the order open digit, dash, close panna; Half Sangam B below reverses
            // the order.
            ans = UiStringHelpers.concatThreeStrings(digit, "-", panna);
        } else if (getString(R.string.half_sangam_b).equals(optionName)) {
            String panna = etOpenPanna.getText().toString();
            String digit = etCloseDigit.getText().toString();
            if (panna.length() != 3 || digit.isEmpty()) {
                Toast.makeText(this, getString(R.string.err_valid_panna_digit), Toast.LENGTH_SHORT).show();
                return;
            }
            ans = UiStringHelpers.concatThreeStrings(panna, "-", digit);
        } else {
            // Full Sangam
            String openPanna = etOpenPannaFull.getText().toString();
            String closePanna = etClosePannaFull.getText().toString();
            if (openPanna.length() != 3 || closePanna.length() != 3) {
                Toast.makeText(this, getString(R.string.err_valid_pannas), Toast.LENGTH_SHORT).show();
                return;
            }
            ans = UiStringHelpers.concatThreeStrings(openPanna, "-", closePanna);
        }

        // Every bet carries the same sangam session label, whichever option built it.
        betList.add(0, new BetModel(ans, points, getString(R.string.session_sangam)));
        adapter.notifyDataSetChanged();
        updateTotals();
        // Clears all six sangam fields, not only the visible ones, along with points, so switching
        // rows leaves nothing stale.
        clearFields();
    }

    private void clearFields() {
        etOpenDigit.setText("");
        etClosePanna.setText("");
        etOpenPanna.setText("");
        etCloseDigit.setText("");
        etOpenPannaFull.setText("");
        etClosePannaFull.setText("");
        etPoints.setText("");
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        Window window = dialog.getWindow();
        UiStringHelpers.setDialogWindowSize(0, window, dialog, android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        
        tvDialogGameName.setText(gameName);

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirmList.setAdapter(confirmAdapter);
        
        int totalAmount = 0;
        for (BetModel b : betList) {
            // addBetPoints folds each bet's points into the running total.
            totalAmount = UiStringHelpers.addBetPoints(b, totalAmount);
        }
        
        // The balance is read once, when the dialog is built, and the confirm button checks
        // against this snapshot. With a balance of 50 and bets of 30 and 40, the total is 70, the
        // dialog shows -20 as the balance after, and confirming is refused.
        int currentBalance = walletManager.getWalletBalance();
        int balanceAfter = currentBalance - totalAmount;
        
        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));
        tvDialogBalanceBefore.setText(getString(R.string.rupee_symbol) + currentBalance);
        tvDialogBalanceAfter.setText(getString(R.string.rupee_symbol) + balanceAfter);

        final int total = totalAmount;
        View btnConfirmSubmit = dialog.findViewById(R.id.btnConfirmSubmit);
        btnConfirmSubmit.setOnClickListener(v -> {
            if (currentBalance < total) {
                Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
                return;
            }
            submitBidsToServer(total, dialog);
        });

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        // Starline is checked before gali, so the main endpoint is used only when both flags are
        // false.
        String url = isStarline ? "https://bets.example/api/place_starline_bid.php"
                : (isGali ? "https://bets.example/api/place_gali_disawar_bid.php"
                : "https://bets.example/api/place_bid.php");
        // Read once, outside the loop, and shared by every request built below.
        String mobile = sessionManager.getMobile();

        // One request per bet; the last response, once every bet was placed, closes the dialogs and
        // updates the wallet, and BidBatch deals with a submission that has failures
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // A final local per iteration, so each request's getParams reads its own bet when the
            // request is actually sent, after the loop has finished.
            final BetModel bet = betList.get(i);
            // Each bet is registered with the batch before its request is queued, so the batch
            // knows all entries before any response can settle one.
            final BidBatch.Bid bid = batch.bid(bet, bet.getPoints());

            StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onBidSubmitResponse(bid, pd, dialog, totalAmount, response),
                error -> onBidError(bid, pd, error)) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    p.put("bet_type", optionName);
                    p.put("bet_number", bet.getDigit());
                    p.put("bet_amount", bet.getPoints());
                    // Every bet type is sent with session "open".
                    p.put("session", "open");

                    // Starline requests repeat the option, points and number under the extra keys
                    // that endpoint reads.
                    if (isStarline) {
                        p.put("game_type", "starline");
                        p.put("bid_type", optionName);
                        p.put("type", optionName);
                        p.put("points", bet.getPoints());
                        p.put("digit", bet.getDigit());
                    } else {
                        if (isGali) {
                            p.put("game_type", "gali");
                        } else {
                            p.put("game_type", "main");
                        }
                    }

                    return p;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }
            };

            // A 10000 ms timeout with zero retries, so Volley never resends a bid POST. A timeout
            // reaches onBidError as a failure.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            ApiQueue.of(SangamActivity.this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog dialog, int totalAmount, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A reply counts as success when either "success" or "status" is true. optBoolean
            // gives false for a missing key, so a body with neither key is a failure.
            if (!json.optBoolean("success") && !json.optBoolean("status")) {
                bid.settle(false);
                Toast.makeText(this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
                return;
            }
            // settle(true) decides whether this reply completes the batch. Only then are the
            // progress and confirm dialogs closed and the screen finished.
            if (bid.settle(true)) {
                pd.dismiss();
                dialog.dismiss();
                // The server's remaining_balance is preferred. Without it the local balance is
                // reduced by placedPoints, so 500 with 120 placed stores 380.
                walletManager.setBalance(json.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints()));
                Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException e) {
            // A body that is not JSON settles the bet as failed, the same as a server rejection.
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        // Uses the message that ApiError derives from the Volley error, or the generic
        // placing-bids text as the fallback.
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)), Toast.LENGTH_SHORT).show();
    }

    private void updateTotals() {
        UiStringHelpers.showListCount(betList, tvTotalBids);
        int sum = 0;
        // The same points fold as the confirm dialog, so the screen total and the dialog total
        // agree.
        for (BetModel b : betList) sum = UiStringHelpers.addBetPoints(b, sum);
        tvTotalPoints.setText(String.valueOf(sum));
    }

    private void updateWalletUI() {
        // Shows the balance WalletManager holds locally; this method does not ask the server.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }
}
