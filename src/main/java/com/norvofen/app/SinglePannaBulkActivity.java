/*
 * Lets the user pick a digit and adds, as bets with the entered points, every panna of three
 * distinct digits whose digit sum ends in that digit, then submits the whole list to a server.
 * onCreate reads the game from the intent and builds the views, the session spinner, the list and
 * the ten digit buttons. Each digit tap fills betList, which the list adapter, the totals and the
 * confirm dialog all read. Submit checks that the list is not empty and that the total fits the
 * cached wallet balance, then shows a confirm dialog. It then sends one POST per bet to an
 * endpoint chosen by the starline and gali flags, and a BidBatch tracks the replies.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePannaBulkActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;
    private PannaBetAdapter adapter;
    /**
     * Shared by the list adapter, the confirm dialog adapter and the submit loop. New bets are
     * inserted at index 0, so the pannas of the latest tap appear on top.
     */
    private List<BetModel> betList = new ArrayList<>();

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName, betType, openTime;
    private int gameId;
    /**
     * Set from the intent. Either flag hides the session selector and forces the open-session
     * label; together they pick the request URL and parameters.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        // When option_name is absent this fallback label is sent as bet_type with every bet.
        if (betType == null) {
            betType = "SINGLE PANNA BULK";
        }
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // initViews must run first because the setup methods use the views it finds. setupSpinner
        // also needs openTime, which is read above.
        initViews();
        setupSpinner();
        setupRecyclerView();
        setupDigitButtons();

        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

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
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.sp_bulk_title_format, gameName));
        }
        // Shows the balance cached in WalletManager; nothing is fetched here.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    /**
     * Parses a 12-hour time such as "03:30 PM", moves it onto today's date and returns true if now
     * is later. At 4:00 PM, "03:30 PM" gives true. Null, empty or unparsable input gives false, so
     * the open session stays offered.
     */
    private boolean isTimePassed(String openTimeStr) {
        if (openTimeStr == null || openTimeStr.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date targetTime = sdf.parse(openTimeStr);
            java.util.Calendar now = java.util.Calendar.getInstance();
            java.util.Calendar openCal = java.util.Calendar.getInstance();
            openCal.setTime(targetTime);
            // The parsed Date carries only a time of day, so year, month and day are replaced with
            // today's before comparing. Without this, the current moment would always compare as
            // after it.
            openCal.set(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH),
                    now.get(java.util.Calendar.DATE), openCal.get(java.util.Calendar.HOUR_OF_DAY),
                    openCal.get(java.util.Calendar.MINUTE), 0);
            return now.after(openCal);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        boolean isClosed = isTimePassed(openTime);
        // Once the open time has passed, only the close label is offered, so the spinner holds a
        // single item.
        if (!isClosed) types.add(getString(R.string.session_open).toUpperCase());
        types.add(getString(R.string.session_close).toUpperCase());
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, types);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinAdapter);
    }

    private void setupDigitButtons() {
        int[] ids = {R.id.btnBulk_0, R.id.btnBulk_1, R.id.btnBulk_2, R.id.btnBulk_3,
                R.id.btnBulk_4, R.id.btnBulk_5, R.id.btnBulk_6, R.id.btnBulk_7,
                R.id.btnBulk_8, R.id.btnBulk_9};
        for (int i = 0; i < ids.length; i++) {
            // Copies the loop index into a local that the lambda can capture, so each button adds
            // the pannas for its own digit.
            int digit = i;
            findViewById(ids[i]).setOnClickListener(v -> addPannasForDigit(digit));
        }
    }

    /**
     * Adds every single panna (three distinct digits) whose digit sum ends in
     * the given digit, using the entered points, then refreshes the totals.
     */
    private void addPannasForDigit(int digit) {
        String pointsStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etBulkPoints);
        // Blank points stop the tap before any bet is added.
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            return;
        }
        int pts = Integer.parseInt(pointsStr);
        // Each panna needs at least 10 points; "5" shows the minimum-points message and adds
        // nothing.
        if (pts < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Gali and starline games always use the open label, since their spinner is hidden; other
        // games use the spinner's current label.
        String type = (isGali || isStarline) ? getString(R.string.session_open).toUpperCase() : spinnerGameType.getSelectedItem().toString();

        // Each tap appends to the list. Tapping the same digit again adds the same pannas a second
        // time rather than replacing them.
        for (String panna : getSinglePannasForDigit(digit)) {
            betList.add(0, new BetModel(panna, pointsStr, type));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private List<String> getSinglePannasForDigit(int digit) {
        List<String> pannas = new ArrayList<>();
        // 0 is counted as 10 so that it comes last within a panna
        int[] list = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        // The loops visit each choice of three positions i<j<k once, 120 in all, and each panna
        // comes out in ascending order with 0 last. For digit 6, 1+2+3=6 gives "123" and 1+5+10=16
        // gives "150". For digit 0, 1+9+10=20 gives "190".
        for (int i = 0; i < 10; i++) {
            for (int j = i + 1; j < 10; j++) {
                for (int k = j + 1; k < 10; k++) {
                    int s = list[i] + list[j] + list[k];
                    if (s % 10 == digit) {
                        int d1 = (list[i] == 10 ? 0 : list[i]);
                        int d2 = (list[j] == 10 ? 0 : list[j]);
                        int d3 = (list[k] == 10 ? 0 : list[k]);
                        // Prefixing the empty string turns the three ints into text, so 1, 5 and 0
                        // become "150".
                        pannas.add("" + d1 + d2 + d3);
                    }
                }
            }
        }
        return pannas;
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter calls removeBet with the position of the row to delete.
        adapter = new PannaBetAdapter(betList, this::removeBet);
        rvPannaList.setAdapter(adapter);
    }

    private void updateTotals() {
        int points = 0;
        // Sums each bet's points through the helper and also refreshes the bid count label.
        for (BetModel b : betList) points = BidUiHelpers.UiStringHelpers.addBetPoints(b, points);
        BidUiHelpers.UiStringHelpers.showListCount(betList, tvTotalBids);
        tvTotalPoints.setText(String.valueOf(points));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_bids), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the total back from its label, which updateTotals rewrites after every change to
        // the list.
        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        // Checked against the cached balance only; the server still decides each bet.
        if (totalPoints > walletManager.getWalletBalance()) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        BidUiHelpers.UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        ((TextView) dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        BidUiHelpers.UiStringHelpers.showListCount(betList, (TextView) dialog.findViewById(R.id.tvDialogTotalBids));
        // The dialog recomputes the total from the list instead of reading the label.
        int total = 0;
        for (BetModel b : betList) total = BidUiHelpers.UiStringHelpers.addBetPoints(b, total);
        ((TextView) dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));

        int currentBal = walletManager.getWalletBalance();
        tvBalBefore.setText(String.valueOf(currentBal));
        // The balance after the bids is only a preview; it is not stored.
        tvBalAfter.setText(String.valueOf(currentBal - total));

        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        // Passes the dialog along so that a completed batch can dismiss it.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            submitBidsToServer(dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_processing));
        pd.setCancelable(false);
        pd.show();

        String url;
        // Starline is checked first, so it wins if both flags are set.
        if (isStarline) {
            url = "https://api-host.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://api-host.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://api-host.example/api/place_bid.php";
        }
        // The mobile number is read once and shared by every request in the batch.
        final String mobile = sessionManager.getMobile();
        int total = 0;
        for (BetModel b : betList) total = BidUiHelpers.UiStringHelpers.addBetPoints(b, total);

        // Copied into a final local so the response lambda can capture it.
        final int finalTotal = total;

        // One POST is sent per bet. Only the last reply to come in, once every bet was placed,
        // dismisses the progress dialog, updates the balance and closes the screen. Every bet
        // reports its own failures.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            final BetModel b = betList.get(i);
            // Registers each bet with the batch before its request is queued, so the batch knows
            // about every bet before any reply arrives.
            final BidBatch.Bid bid = batch.bid(b, b.getPoints());

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, pd, dialog, finalTotal, response),
                    error -> onBidError(bid, pd, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    // Starline sends the type under three keys and the points under two, with the
                    // digits as panna. Other games send bet_number and bet_amount.
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", b.getPoints());
                        p.put("points", b.getPoints());
                        p.put("panna", b.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", b.getDigit());
                        p.put("bet_amount", b.getPoints());
                    }
                    // The session is the spinner or forced label in lower case, for example
                    // "close".
                    p.put("session", b.getType().toLowerCase());
                    // Tells the server which game family the bet belongs to: starline, gali or
                    // main.
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }
            };
            // 10 s timeout and no retry, so a slow reply places no bet twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue sends requests asynchronously, so replies may come back in any order.
            ApiQueue.of(this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog dialog, int finalTotal, String response) {
        try {
            JSONObject resObj = new JSONObject(response);
            // Either a true "success" or a true "status" counts as accepted; a missing key reads
            // as false.
            boolean success = resObj.optBoolean("success") || resObj.optBoolean("status");
            if (!success) {
                // A rejected bet is settled as failed, and the server's message is shown if
                // present, otherwise a default.
                bid.settle(false);
                Toast.makeText(this, resObj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
                return;
            }
            // Only when settle(true) returns true are the dialogs closed, the balance stored and
            // the screen finished; other successful replies just settle.
            if (bid.settle(true)) {
                pd.dismiss();
                dialog.dismiss();
                // The server's "remaining_balance" is preferred. Without it the balance becomes
                // the cached balance minus the points placed.
                int newBal = resObj.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints());
                // The balance is stored before finish so that the next screen reads the updated
                // value.
                walletManager.setBalance(newBal);
                Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON counts as a failed bet.
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // A network or HTTP error settles the bet as failed and shows a message from ApiError,
        // falling back to the network-error text.
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)),
                Toast.LENGTH_SHORT).show();
    }

    public void removeBet(int pos) {
        // pos must be a current index in betList. The list and totals are then refreshed so the
        // submit check reads the new sum.
        betList.remove(pos);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
