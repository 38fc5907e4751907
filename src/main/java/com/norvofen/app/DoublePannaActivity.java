/*
 * Collects double-panna bids for one game, where a bid is three digits with exactly two of them
 * equal. It shows them in a list with running totals and places them with one Volley POST per bid.
 * onCreate reads the game's intent extras first, because the view setup, the spinner and the
 * Gali/Starline checks depend on them. betList is shared by the list adapter, the confirm dialog
 * and the submit loop. Submission goes from validateAndSubmit to a confirm dialog to
 * submitBidsToServer, whose replies pass through a BidBatch to onBidSubmitResponse or onBidError.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvofen.app.BidUiHelpers.UiStringHelpers;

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

public class DoublePannaActivity extends BaseActivity {

    private EditText etPannaDigit, etPannaPoints;
    private RecyclerView rvPannaList;
    private TextView tvWalletBalance, tvTotalBids, tvTotalPoints, tvTitle;
    private Spinner spinnerGameType;
    /**
     * Shared by reference with PannaBetAdapter, ConfirmBidAdapter and the BidBatch, so every
     * change to it must be followed by notifyDataSetChanged and updateTotals, as addPannaToList
     * and removeBet do.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    /**
     * openTime is parsed as "hh:mm a", for example "03:30 PM", and decides whether the OPEN
     * session is offered.
     */
    private String gameName, openTime;
    private int gameId;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private boolean isGali = false;
    private boolean isStarline = false;
    private String betType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name"); 
        // A missing option_name falls back to DOUBLE PANNA, so getParams never sends a null bet
        // type.
        if (betType == null) betType = "DOUBLE PANNA";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // Must run after the extras are read: initViews uses gameName and setupSpinner uses
        // openTime.
        initViews();
        setupSpinner();
        setupRecyclerView();

        // Gali and Starline bids are always typed OPEN in addPannaToList, so the session selector
        // is hidden for them.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPannaToList());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPannaDigit = findViewById(R.id.etPannaDigit);
        etPannaPoints = findViewById(R.id.etPannaPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.double_panna_title_format, gameName));
        }
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> categories = new ArrayList<>();
        // Once today's open time has passed, only CLOSE is offered; a missing or unparsable time
        // keeps OPEN because isTimePassed then returns false.
        if (!isTimePassed(openTime)) categories.add("OPEN");
        categories.add("CLOSE");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(dataAdapter);
    }

    // Compares the current time with today's occurrence of the given "hh:mm a" time.
    private boolean isTimePassed(String openTimeStr) {
        // Example: "03:30 PM" parses to 15:30 and is moved onto today's date with seconds set to
        // 0, so the method returns true from 15:30:00.001 onward.
        if (openTimeStr == null || openTimeStr.isEmpty()) return false;
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openTime = inputFormat.parse(openTimeStr);
            Calendar calCurrent = Calendar.getInstance();
            Calendar calOpen = Calendar.getInstance();
            calOpen.setTime(openTime);
            calOpen.set(calCurrent.get(Calendar.YEAR), calCurrent.get(Calendar.MONTH), calCurrent.get(Calendar.DATE),
                    calOpen.get(Calendar.HOUR_OF_DAY), calOpen.get(Calendar.MINUTE), 0);
            return calCurrent.after(calOpen);
        } catch (Exception e) { return false; }
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(3, this));
        rvPannaList.setAdapter(adapter);
    }

    private void addPannaToList() {
        String digit = UiStringHelpers.getTrimmedText(etPannaDigit);
        String pts = UiStringHelpers.getTrimmedText(etPannaPoints);
        // For main games the spinner holds only OPEN and CLOSE, so the selected item is one of
        // those two.
        String type = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        // Requires exactly three characters and at least 10 points, so 9 is rejected and 10
        // accepted.
        if (digit.length() != 3) { Toast.makeText(this, getString(R.string.enter_digits), Toast.LENGTH_SHORT).show(); return; }
        if (pts.isEmpty()) { Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show(); return; }
        if (Integer.parseInt(pts) < 10) { Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show(); return; }

        // Sorting makes equivalent entries identical and lets the check compare only neighbours;
        // for example "505" and "055" both become "550", which passes, while "555" and "123" fail.
        String sorted = sortPanna(digit);
        // A double panna has exactly two equal digits.
        if ((sorted.charAt(0) == sorted.charAt(1) && sorted.charAt(1) != sorted.charAt(2)) ||
            (sorted.charAt(1) == sorted.charAt(2) && sorted.charAt(0) != sorted.charAt(1))) {
            // Inserted at index 0 so the newest bid appears at the top of the list.
            betList.add(0, new BetModel(sorted, pts, type));
            adapter.notifyDataSetChanged();
            updateTotals();
            etPannaDigit.setText(""); etPannaPoints.setText("");
        } else {
            Toast.makeText(this, getString(R.string.invalid_panna), Toast.LENGTH_SHORT).show();
        }
    }

    // Sorts the digits ascending, with 0 ranked after 9.
    private String sortPanna(String panna) {
        // Zeros become 10 so they sort last; for example "307" becomes [3,10,7], sorts to [3,7,10]
        // and is printed as "370".
        int[] digits = new int[3];
        for (int i = 0; i < 3; i++) {
            digits[i] = Character.getNumericValue(panna.charAt(i));
            if (digits[i] == 0) digits[i] = 10;
        }
        java.util.Arrays.sort(digits);
        StringBuilder sb = new StringBuilder();
        for (int d : digits) {
            int displayDigit = (d == 10) ? 0 : d;
            sb.append(displayDigit);
        }
        return sb.toString();
    }

    /**
     * position must be a valid index into betList, or remove throws IndexOutOfBoundsException; the
     * list and totals are then refreshed the same way as after an add.
     */
    public void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void updateTotals() {
        int total = 0;
        // Each bet's points are folded into the running total through addBetPoints. tvTotalPoints
        // must end up holding a plain integer, because validateAndSubmit parses it back with
        // Integer.parseInt.
        for (BetModel m : betList) total = UiStringHelpers.addBetPoints(m, total);
        UiStringHelpers.showListCount(betList, tvTotalBids);
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) { Toast.makeText(this, getString(R.string.add_bids), Toast.LENGTH_SHORT).show(); return; }
        // Only a total strictly above the balance is refused, so a total equal to the balance may
        // proceed to the dialog.
        if (Integer.parseInt(tvTotalPoints.getText().toString()) > walletManager.getWalletBalance()) {
            Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show(); return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        ((TextView)dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        
        UiStringHelpers.showListCount(betList, ((TextView)dialog.findViewById(R.id.tvDialogTotalBids)));
        // The total is recomputed from betList here rather than read back from tvTotalPoints.
        int total = 0;
        for (BetModel b : betList) total = UiStringHelpers.addBetPoints(b, total);
        
        ((TextView)dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));
        
        // Example: with a balance of 500 and bids of 50 and 70, the dialog shows 500 before and
        // 380 after.
        int currentBalance = walletManager.getWalletBalance();
        tvBalanceBefore.setText(String.valueOf(currentBalance));
        // This only previews the result. The wallet is changed only after the last reply comes
        // in.
        tvBalanceAfter.setText(String.valueOf(currentBalance - total));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));
        // The confirm button does not dismiss the dialog; it is passed along so that the final
        // successful reply can close it.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(final Dialog dialog) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        String BASE_URL;
        // Starline is tested first, so it decides the endpoint if both flags are set.
        if (isStarline) {
            BASE_URL = "https://bets.example/api/place_starline_bid.php";
        } else if (isGali) {
            BASE_URL = "https://bets.example/api/place_gali_disawar_bid.php";
        } else {
            BASE_URL = "https://bets.example/api/place_bid.php";
        }
        
        // Read once into a final local so the anonymous requests' getParams can use it.
        final String MOBILE = sessionManager.getMobile();
        
        int localTotal = 0;
        // The total is computed before any request is queued and handed to the reply handler.
        for (BetModel b : betList) localTotal = UiStringHelpers.addBetPoints(b, localTotal);
        final int finalTotal = localTotal;

        // One request per bid; the last reply, once every bid was placed, closes the dialogs and
        // updates the wallet.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            // Refreshes the balance label, the list and the totals from the current wallet and
            // betList state.
            tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // "Last" means last to complete, not last by list position. Only when every bid was
            // placed does that reply close the dialogs, update the wallet and finish the activity.
            // For every bid, a network error or an unparsable response shows a toast.
            final BetModel model = betList.get(i);
            // Volley delivers replies on the main thread, which this loop occupies. No reply
            // handler therefore runs before every bid in betList has been registered with the
            // batch.
            final BidBatch.Bid bid = batch.bid(model, model.getPoints());
            StringRequest request = new StringRequest(Request.Method.POST, BASE_URL, new Response.Listener<String>() {
                @Override public void onResponse(String response) {
                    onBidSubmitResponse(bid, pd, dialog, finalTotal, response);
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    onBidError(bid, pd, error);
                }
            }) {
                // Volley calls this when it builds the form body, reading model, betType and the
                // game fields captured for this bid.
                @Override public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", MOBILE);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    // Starline sends the same bet type under three keys, the points under two and
                    // the digits as panna; other games send the digits as bet_number.
                    if (isStarline) {
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", model.getPoints());
                        params.put("points", model.getPoints()); 
                        params.put("panna", model.getDigit());
                    } else {
                        params.put("bet_type", betType); 
                        params.put("bet_number", model.getDigit());
                        params.put("bet_amount", model.getPoints());
                    }
                    // The stored OPEN or CLOSE type is sent lowercased as the session.
                    params.put("session", model.getType().toLowerCase());
                    // Maps the two flags to one of three game_type values, again giving Starline
                    // precedence.
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return params;
                }
                @Override public Map<String, String> getHeaders() { return ApiHeaders.auth(getApplicationContext()); }
            };
            // Each request gets a 10 s timeout and no retry, so a slow reply places no bid twice.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Each request is queued as soon as it is built, so the bids go out independently and
            // their replies may arrive in any order.
            ApiQueue.of(this).add(request);
        }
    }

    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog dialog, int finalTotal, String response) {
        try {
            JSONObject res = new JSONObject(response);
            // A reply counts as success when either success or status is true; optBoolean yields
            // false for a missing key.
            if (res.optBoolean("success") || res.optBoolean("status")) {
                // Only when settle(true) returns true are the dialogs closed, the balance stored
                // and the activity finished; other successful replies do nothing further here.
                if (bid.settle(true)) {
                    pd.dismiss(); dialog.dismiss();
                    // The server's remaining_balance is preferred; without it, a stored balance of
                    // 500 and 120 placed points give 380.
                    walletManager.setBalance(res.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints()));
                    Toast.makeText(DoublePannaActivity.this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // A reply that the server marks as failed settles the bid as unsuccessful and
                // shows the server's message, or a generic one if none is given.
                bid.settle(false);
                Toast.makeText(DoublePannaActivity.this, res.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A body that is not valid JSON settles the bid as unsuccessful in the same way, with
            // its own toast.
            bid.settle(false);
            Toast.makeText(DoublePannaActivity.this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        // Network failures also settle the bid as unsuccessful, and ApiError.message supplies the
        // toast text, falling back to the generic network error.
        bid.settle(false);
        Toast.makeText(DoublePannaActivity.this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
