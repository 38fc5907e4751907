/*
 * Lets the user stake a fixed number of points on any of the digits 0 to 9, shows the running bid
 * count and point total, confirms the bids in a dialog and then sends each digit's bid to the
 * server as its own POST. onCreate reads the game details from the intent, binds the views and
 * builds the session spinner and the digit buttons. Taps add points into betMap, which also drives
 * the totals, the confirm list and the request bodies. validateAndSubmit must pass before
 * showConfirmDialog runs, and only its confirm button calls submitBidsToServer. The replies then
 * settle each bid through a shared BidBatch.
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
import com.norvofen.app.BidUiHelpers.UiStringHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleBulkActivity extends BaseActivity {
    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private Spinner spinnerGameType;
    private EditText etBulkPoints;
    private String openTime, gameName;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private int gameId;
    private boolean isGali = false;
    private boolean isStarline = false;

    /**
     * Maps each digit to its accumulated points; a digit is present only while it carries a bid,
     * so the map's size is the bid count.
     */
    private Map<Integer, Integer> betMap = new HashMap<>();
    private String betType;
    /**
     * Indexed by digit, so digitLayouts[d] is the button for digit d; it is filled in
     * setupDigitButtons before any click can arrive.
     */
    private View[] digitLayouts = new View[10];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_bulk);
        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        // When the intent carries no option name, the bid type falls back to "SINGLE DIGIT", which
        // is sent as bet_type in every request.
        if (betType == null) betType = "SINGLE DIGIT";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupDigitButtons();

        // Gali and starline games offer no session choice; the confirm dialog then labels every
        // bid with the open label instead of reading the spinner.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        if (gameName != null) tvTitle.setText(getString(R.string.single_bulk_title_format, gameName));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etBulkPoints = findViewById(R.id.etBulkPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
    }

    /**
     * Parses a 12-hour time such as "10:00 AM" and moves it onto today's date with seconds zeroed.
     * For example, at 10:00:30 today the method returns true. A null, empty or unparsable time
     * returns false, so the open session stays available.
     */
    private boolean isTimePassed(String gameTime) {
        if (gameTime == null || gameTime.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date gameDate = sdf.parse(gameTime);
            Calendar cal = Calendar.getInstance();
            Calendar gameCal = Calendar.getInstance();
            gameCal.setTime(gameDate);
            // Only the hour and minute come from the parsed time; year, month and day are replaced
            // by today's, because the parsed date alone carries no current date.
            gameCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                    gameCal.get(Calendar.HOUR_OF_DAY), gameCal.get(Calendar.MINUTE), 0);
            return cal.after(gameCal);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupDigitButtons() {
        int[] ids = {R.id.layout_0, R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4,
                     R.id.layout_5, R.id.layout_6, R.id.layout_7, R.id.layout_8, R.id.layout_9};

        for (int i = 0; i < 10; i++) {
            // The final copy of the loop index is what both listeners capture, so each button acts
            // on its own digit.
            final int digit = i;
            digitLayouts[digit] = findViewById(ids[i]);
            TextView tvDigit = digitLayouts[digit].findViewById(R.id.tvDigit);
            TextView tvPoints = digitLayouts[digit].findViewById(R.id.tvPoints);

            tvDigit.setText(String.valueOf(digit));
            tvPoints.setText("");

            digitLayouts[digit].setOnClickListener(v -> handleDigitClick(digit, tvPoints, v));

            // Long press clears the bid on this digit
            digitLayouts[digit].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Removing the key, not setting it to zero, keeps the digit out of the bid
                    // count and out of the confirm list.
                    betMap.remove(digit);
                    tvPoints.setText("");
                    digitLayouts[digit].setBackgroundResource(R.drawable.digit_btn_bg);
                    updateTotals();
                    return true;
                }
            });
        }
    }

    /**
     * Each tap adds the amount in the points field to the digit's total. For example, tapping
     * digit 3 twice with 50 in the field stores 100 and shows "100". Empty input and amounts under
     * 10 are rejected with a toast and leave betMap unchanged.
     */
    public void handleDigitClick(int digit, TextView tvPoints, View view) {
        String pointsStr = etBulkPoints.getText().toString();
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, R.string.err_enter_points_first, Toast.LENGTH_SHORT).show();
            return;
        }
        
        int points = Integer.parseInt(pointsStr);
        if (points < 10) {
            Toast.makeText(this, R.string.err_min_points_10, Toast.LENGTH_SHORT).show();
            return;
        }

        int current = betMap.getOrDefault(digit, 0);
        betMap.put(digit, current + points);
        tvPoints.setText(String.valueOf(betMap.get(digit)));
        
        digitLayouts[digit].setBackgroundResource(R.drawable.digit_btn_selected_bg);
        updateTotals();
    }

    /**
     * Recounts from betMap on every change. For example, digit 3 at 100 and digit 7 at 50 give 2
     * bids and 150 points.
     */
    private void updateTotals() {
        int count = betMap.size();
        int sum = 0;
        for (int p : betMap.values()) sum += p;
        tvTotalBids.setText(String.valueOf(count));
        tvTotalPoints.setText(String.valueOf(sum));
    }

    /**
     * Once the open time has passed, only the close label is offered. The spinner then defaults to
     * close, and that label later becomes the request's session.
     */
    private void setupSpinner() {
        List<String> categories = new ArrayList<>();
        boolean isOpenPassed = isTimePassed(openTime);
        if (!isOpenPassed) categories.add(getString(R.string.label_open_caps));
        categories.add(getString(R.string.label_close_caps));
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    /**
     * Checks the summed points against the wallet balance held by walletManager before the dialog
     * opens. The confirm button checks the balance again.
     */
    private void validateAndSubmit() {
        if (betMap.isEmpty()) {
            Toast.makeText(this, R.string.err_add_some_bids, Toast.LENGTH_SHORT).show();
            return;
        }

        int totalAmount = 0;
        for (int p : betMap.values()) totalAmount += p;
        if (totalAmount > walletManager.getWalletBalance()) {
            Toast.makeText(this, R.string.err_insufficient_balance, Toast.LENGTH_SHORT).show();
            return;
        }

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvTotalAmt = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBal = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        ((TextView) dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);

        rv.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<BetModel> list = new ArrayList<>();
        // The spinner is read only when the type selector is shown; gali and starline bids always
        // carry the open label.
        String typeLabel = isGali || isStarline ? getString(R.string.label_open_caps) : spinnerGameType.getSelectedItem().toString();
        
        // Builds one BetModel per digit in betMap, with the digit and its points as strings; the
        // map's iteration order sets the list order.
        for (Map.Entry<Integer, Integer> e : betMap.entrySet()) {
            list.add(new BetModel(String.valueOf(e.getKey()), String.valueOf(e.getValue()), typeLabel));
        }
        rv.setAdapter(new ConfirmBidAdapter(list));

        // The dialog total is rebuilt from the list through the helper, not taken from betMap, so
        // it matches the rows shown.
        int total = 0;
        for (BetModel b : list) {
            total = UiStringHelpers.addBetPoints(b, total);
        }

        int bal = walletManager.getWalletBalance();
        tvTotalBids.setText(String.valueOf(list.size()));
        tvTotalAmt.setText(String.valueOf(total));
        tvBal.setText(String.valueOf(bal));
        // For example, a balance of 500 with a total of 150 shows 350 as the balance after.
        tvBalAfter.setText(String.valueOf(bal - total));

        final int totalPoints = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bal was captured when the dialog was built, so this check uses the balance shown
                // in the dialog.
                if (bal < totalPoints) {
                    Toast.makeText(SingleBulkActivity.this, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                } else {
                    submitBidsToServer(list, totalPoints, dialog);
                }
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Each digit is sent as its own POST to the endpoint for the game kind. The progress dialog
     * cannot be cancelled, so the user waits for the last reply.
     */
    private void submitBidsToServer(List<BetModel> bids, int totalPoints, Dialog confirmDialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        // A starline flag takes precedence over gali; a game that is neither posts to the main bid
        // endpoint.
        String apiUrl = isStarline ? "https://bets.example/api/place_starline_bid.php" :
                       (isGali ? "https://bets.example/api/place_gali_disawar_bid.php" : "https://bets.example/api/place_bid.php");
        // The mobile number is read once and shared by every request in this submission.
        final String mobile = sessionManager.getMobile();

        // One request per bid; the last reply, once every bid was placed, closes the dialogs and
        // updates the balance
        // After a partial failure the placed digits leave the board as well, so that submitting
        // anew sends only the failed ones
        BidBatch batch = new BidBatch(this, bids, pd, () -> {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
            for (int d = 0; d < digitLayouts.length; d++) {
                String digit = String.valueOf(d);
                // A digit leaves the board only if it still holds a bid here and no entry in bids
                // has that number. Its label, background and totals are reset just as a long press
                // would reset them.
                if (betMap.containsKey(d) && bids.stream().noneMatch(b -> b.getNumber().equals(digit))) {
                    betMap.remove(d);
                    ((TextView) digitLayouts[d].findViewById(R.id.tvPoints)).setText("");
                    digitLayouts[d].setBackgroundResource(R.drawable.digit_btn_bg);
                }
            }
            updateTotals();
        });
        for (int i = 0; i < bids.size(); i++) {
            final BetModel b = bids.get(i);
            // Each bid is registered with the batch before its request is queued, so the batch
            // knows every bid before any reply arrives.
            final BidBatch.Bid bid = batch.bid(b, b.getPoints());

            StringRequest sr = new StringRequest(Request.Method.POST, apiUrl,
                    response -> onBidSubmitResponse(bid, pd, confirmDialog, totalPoints, response),
                    error -> onBidError(bid, pd, error)) {
                @Override public Map<String, String> getHeaders() { return ApiHeaders.auth(getApplicationContext()); }
                @Override
                public Map<String, String> getParams() {
                    // Starline requests repeat the bid type under three keys and the amount under
                    // two, and send the digit as "digit"; other games send it as "bet_number".
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", b.getPoints());
                        p.put("points", b.getPoints());
                        p.put("digit", b.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", b.getDigit());
                        p.put("bet_amount", b.getPoints());
                    }
                    // The session is the bid's label in lower case, taken from the spinner or
                    // forced to the open label.
                    p.put("session", b.getType().toLowerCase());
                    // The game_type value follows the same precedence as the endpoint choice:
                    // starline, then gali, then main.
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }
            };
            // Each request gets a 10 s timeout and is not retried, so a slow reply places no bid
            // twice.
            sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(sr);
        }
    }

    /**
     * The last reply to come in, once every bid was placed, dismisses the progress dialog, updates
     * the wallet and finishes the activity. Every request toasts when the server reports a failure
     * or its reply cannot be parsed; BidBatch deals with a submission that has failures.
     */
    public void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int totalPoints, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                if (bid.settle(true)) {
                    pd.dismiss(); confirmDialog.dismiss();
                    int currentBal = walletManager.getWalletBalance();
                    walletManager.setBalance(obj.optInt("remaining_balance", currentBal - bid.placedPoints()));
                    Toast.makeText(SingleBulkActivity.this, R.string.bids_placed_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // A reported failure settles the bid as failed and toasts the server's message, or
                // the generic failure text when the reply has none.
                bid.settle(false);
                Toast.makeText(SingleBulkActivity.this, obj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // An unparsable reply counts as a failed bid, so the batch is still settled even
            // though nothing is known about the server's state.
            bid.settle(false);
            Toast.makeText(SingleBulkActivity.this, R.string.response_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Network errors are shown for every request.
     */
    public void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // Settling as failed lets the batch finish even when this request never reached the server
        // or timed out.
        bid.settle(false);
        Toast.makeText(SingleBulkActivity.this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
