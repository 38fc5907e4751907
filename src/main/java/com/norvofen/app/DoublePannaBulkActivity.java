/*
 * Lets the user enter a points amount and tap digit buttons, each of which adds nine double-panna
 * bids to a list; the bids are then confirmed and posted. Intent extras set the game and whether
 * it is a Gali or Starline game. Either flag hides the session picker, forces the OPEN session and
 * chooses the endpoint. Every add or remove recomputes the totals from betList, which the list
 * adapter, the confirm dialog and the submit loop all read. Submitting sends one POST per bid and
 * routes each reply to onBidSubmitResponse or onBidError, which settle that bid in a BidBatch.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoublePannaBulkActivity extends BaseActivity {

    private TextView tvWalletBalance, tvTotalBids, tvTotalPoints, tvTitle;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    /**
     * Newest bids sit at index 0. Every change to this list must be followed by
     * notifyDataSetChanged and updateTotals, because the adapter and the totals labels read it.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName, openTime, betType;
    private int gameId;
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
        // Used as the bet type sent to the server when the launching screen supplies none.
        if (betType == null) betType = "DOUBLE PANNA BULK";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // The extras must be read first, since initViews uses gameName and setupSpinner uses
        // openTime. initViews must also run before the setup calls, which use the views it finds.
        initViews();
        setupSpinner();
        setupRecyclerView();
        setupDigitButtons();

        // These games always use the OPEN session (see addDoublePannasForDigit), so the picker is
        // hidden rather than read.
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
            tvTitle.setText(getString(R.string.dp_bulk_title_format, gameName));
        }
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void setupDigitButtons() {
        int[] buttonIds = {
                R.id.btnBulk_0, R.id.btnBulk_1, R.id.btnBulk_2, R.id.btnBulk_3, R.id.btnBulk_4,
                R.id.btnBulk_5, R.id.btnBulk_6, R.id.btnBulk_7, R.id.btnBulk_8, R.id.btnBulk_9
        };
        // Button i adds the pannas whose digit sum ends in i. digit is copied into a final local
        // so each lambda keeps its own value.
        for (int i = 0; i < 10; i++) {
            final int digit = i;
            findViewById(buttonIds[i]).setOnClickListener(v -> addDoublePannasForDigit(digit));
        }
    }

    private void addDoublePannasForDigit(int digit) {
        String pointsStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etBulkPoints);
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show();
            return;
        }
        // Amounts below 10 are refused: "5" fails and "10" passes. The same points string is
        // stored on every bid this tap creates.
        if (Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        String sessionType;
        // The spinner always holds at least CLOSE (see setupSpinner), so getSelectedItem has a
        // value here.
        if (isGali || isStarline) {
            sessionType = getString(R.string.session_open).toUpperCase();
        } else {
            sessionType = spinnerGameType.getSelectedItem().toString();
        }
        List<String> pannas = getDoublePannasForDigit(digit);

        // Inserting each panna at index 0 puts the batch at the top in reverse generation order.
        // Tapping the same digit again adds the nine pannas a second time.
        for (String p : pannas) {
            betList.add(0, new BetModel(p, pointsStr, sessionType));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
    }

    // Digit 0 is represented as 10 so that it sorts after 9 in the panna.
    private List<String> getDoublePannasForDigit(int digit) {
        List<String> list = new ArrayList<>();
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        
        // Each ordered pair of different positions gives a panna with the first digit doubled, and
        // it is kept when its sum ends in the tapped digit. 10 adds the same as 0 modulo 10.
        // Exactly one third digit fits each doubled digit, and it equals the doubled one for only
        // one choice, so each tap yields nine distinct pannas. For digit 1: 1,1,9 gives "119",
        // 5,5,1 gives "155", and 10,10,1 sorts to 1,10,10 and prints "100".
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (i == j) continue;
                int d1 = digits[i];
                int d2 = d1; 
                int d3 = digits[j];
                int sum = d1 + d2 + d3;
                if (sum % 10 == digit) {
                    int[] result = {d1, d2, d3};
                    java.util.Arrays.sort(result);
                    StringBuilder sb = new StringBuilder();
                    for (int res : result) {
                        sb.append(res == 10 ? "0" : res);
                    }
                    list.add(sb.toString());
                }
            }
        }
        return list;
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // Row deletions come back through removeBet with the row's position.
        adapter = new PannaBetAdapter(betList, position -> removeBet(position));
        rvPannaList.setAdapter(adapter);
    }

    void removeBet(int position) {
        // position indexes betList directly, so it must be the position of a row still in the
        // list.
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only until the game's open time has passed. CLOSE is always added, so
        // the spinner is never empty.
        if (!isTimePassed(openTime)) {
            types.add(getString(R.string.session_open).toUpperCase());
        }
        types.add(getString(R.string.session_close).toUpperCase());

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

    private boolean isTimePassed(String timeStr) {
        // A missing or unparseable time counts as not passed, which keeps OPEN available.
        if (timeStr == null || timeStr.isEmpty()) return false;
        try {
            // Expects 12-hour text such as "03:30 PM". The parsed hour and minute are copied onto
            // today's date, so only the time of day is compared: at 4:00 PM that example counts as
            // passed. A parse failure is caught below and returns false.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openDate = sdf.parse(timeStr);
            Calendar now = Calendar.getInstance();
            Calendar open = Calendar.getInstance();

            open.setTime(openDate);
            open.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), open.get(Calendar.HOUR_OF_DAY), open.get(Calendar.MINUTE), 0);

            return now.after(open);
        } catch (Exception e) {
            return false;
        }
    }

    private void updateTotals() {
        int points = 0;
        // Bids whose points do not parse add nothing, while the count label still shows every
        // entry in betList.
        for (BetModel m : betList) points = BidUiHelpers.UiStringHelpers.addBetPoints(m, points);

        BidUiHelpers.UiStringHelpers.showListCount(betList, tvTotalBids);
        tvTotalPoints.setText(String.valueOf(points));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_bids), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads back the label written by updateTotals. betList is non-empty here, so updateTotals
        // has run since the last change.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        // Totals above the stored balance are refused, for example 100 points on a balance of 90;
        // an equal amount is allowed.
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
        // The helper ignores the orientation and
        // dialog arguments.
        BidUiHelpers.UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialGameName = dialog.findViewById(R.id.tvDialogGameName);
        tvDialGameName.setText(gameName);
        BidUiHelpers.UiStringHelpers.showListCount(betList, dialog.findViewById(R.id.tvDialogTotalBids));

        // Recomputed from betList rather than the label. With a balance of 500 and nine bids of
        // 10, "before" shows 500 and "after" shows 410.
        int points = 0;
        for (BetModel m : betList) points = BidUiHelpers.UiStringHelpers.addBetPoints(m, points);

        TextView tvDialTotal = dialog.findViewById(R.id.tvDialogTotalAmount);
        tvDialTotal.setText(String.valueOf(points));

        int currentBalance = walletManager.getWalletBalance();
        tvBalBefore.setText(String.valueOf(currentBalance));
        tvBalAfter.setText(String.valueOf(currentBalance - points));

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        // Confirming leaves this dialog open; onBidSubmitResponse closes it only after the final
        // successful reply.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(Dialog confirmDialog) {
        // Not cancelable, so the screen stays blocked until a reply path dismisses it.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_processing));
        pd.setCancelable(false);
        pd.show();

        final String url;

        // Starline is checked first, so a game flagged both ways goes to the Starline endpoint,
        // matching game_type below.
        if (isStarline) {
            url = "https://app.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://app.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://app.example/api/place_bid.php";
        }

        String mobile = sessionManager.getMobile();
        int totalPoints = 0;
        for (BetModel m : betList) totalPoints = BidUiHelpers.UiStringHelpers.addBetPoints(m, totalPoints);
        final int finalTotalPoints = totalPoints;

        // One request per bet; the last reply, once every bet was placed, closes the dialogs and
        // updates the wallet.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // Kept as a final local per iteration, so each request's getParams reads its own bet
            // when Volley calls it later.
            final BetModel currentBet = betList.get(i);
            final BidBatch.Bid bid = batch.bid(currentBet, currentBet.getPoints());

            StringRequest request = new StringRequest(
                    Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, pd, confirmDialog, finalTotalPoints, response),
                    error -> onBidError(bid, pd, error)
            ) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);

                    // Starline sends the type under three keys, the points under two and the
                    // number as panna. Other games send the number as bet_number.
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", currentBet.getPoints());
                        p.put("points", currentBet.getPoints());
                        p.put("panna", currentBet.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", currentBet.getDigit());
                        p.put("bet_amount", currentBet.getPoints());
                    }

                    // The session is lower-cased, so "OPEN" becomes "open".
                    p.put("session", currentBet.getType().toLowerCase());
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }
            };

            // Uses a 10 s timeout with no retry, so a slow reply places no bet twice, and Volley's
            // default backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // All requests are queued at once, so replies may come back in any order. Each reply
            // settles its own Bid rather than relying on the loop index.
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * A response counts as success when either "success" or "status" is true. Only the last reply,
     * once every bet was placed, closes the dialogs, updates the wallet and finishes. Failure
     * messages are shown for every bet.
     */
    final void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int finalTotalPoints, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Missing keys count as false, so a body with neither flag is a failure. It shows the
            // server's message, or bid_failed when there is none.
            if (json.optBoolean("success") || json.optBoolean("status")) {
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    // Uses the server's remaining_balance when present. Otherwise
                    // bid.placedPoints() is subtracted from the stored balance, for example 500 -
                    // 90 = 410.
                    int remainingBalance = json.optInt("remaining_balance", walletManager.getWalletBalance() - bid.placedPoints());
                    walletManager.setBalance(remainingBalance);
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A body that is not JSON counts as a failed bid.
            bid.settle(false);
            Toast.makeText(this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every bet's error shows a message; BidBatch closes the progress dialog after the last reply.
     */
    final void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        // The text comes from ApiError.message, given the error and the network_error string.
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
