/*
 * Expands one entered three-digit number into its panel group of bets, lists them with running
 * totals, and after a confirm dialog posts each bet as its own request. Game details come from
 * Intent extras read in onCreate. betList is handed to the list adapter and to the confirm
 * dialog's adapter, so each change to it is followed by notifyDataSetChanged and updateTotals.
 * validateAndSubmit reads the sum back from tvTotalPoints, which only updateTotals writes. Each
 * reply goes to onBidSubmitResponse or onBidError, which settle that bet in a BidBatch; only a
 * settle that returns true charges the wallet and closes the screen.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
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

public class PanelGroupActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPannaDigit, etPannaPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    /**
     * New bets are inserted at index 0, so the newest group shows at the top; removal indexes come
     * from the adapter's bound row positions.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    private WalletManager walletManager;
    private SessionManager sessionManager;

    /**
     * Read from Intent extras and may be null: a null gameName leaves the title unset and shows
     * "PANEL GROUP" in the dialog, a null optionName sends "PANEL GROUP" as bet_type, and a
     * missing gameId becomes -1.
     */
    private String gameName, openTime, closeTime, optionName;
    private int gameId;
    /**
     * Both default to false; if both are set the request sends game_type starline, because that
     * check comes first.
     */
    private boolean isGali = false, isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_group);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // initViews must run before setupSpinner and setupRecyclerView, which use the spinner and
        // list views it looks up; it also shows the wallet balance once.
        initViews();
        setupSpinner();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPanelGroup());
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
            tvTitle.setText(getString(R.string.panel_group_title_format, gameName));
        }
        updateWalletUI();
    }

    private void setupSpinner() {
        List<String> options = new ArrayList<>();
        // Once the open time has passed only the CLOSE session is offered; a null or unparsable
        // open time keeps OPEN listed.
        boolean openExpired = isTimePassed(openTime);
        if (!openExpired) {
            // Items are the localized session labels in upper case; each bet stores the selected
            // label as its type, and the request lowercases it for the session parameter.
            options.add(getString(R.string.session_open).toUpperCase());
        }
        options.add(getString(R.string.session_close).toUpperCase());
        android.widget.ArrayAdapter<String> adapterSpinner = new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapterSpinner);
    }

    /**
     * Compares now with today's instance of a clock time such as "03:30 PM": the parsed hour and
     * minute are moved onto today's date with seconds zeroed, so at 15:30:01 it returns true and
     * at 15:29 false. Null or unparsable input returns false.
     */
    private boolean isTimePassed(String timeStr) {
        if (timeStr == null)
            return false;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Date serverTime = new java.util.Date();
            java.util.Date targetTime = sdf.parse(timeStr);
            java.util.Calendar c = java.util.Calendar.getInstance();
            java.util.Calendar c2 = java.util.Calendar.getInstance();
            c2.setTime(targetTime);
            // Only year, month and day come from now; HOUR_OF_DAY keeps the 24-hour value, so
            // "03:30 PM" becomes 15:30.
            c2.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE),
                    c2.get(java.util.Calendar.HOUR_OF_DAY), c2.get(java.util.Calendar.MINUTE), 0);
            return c.after(c2);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, position -> removeBet(position));
        rvPannaList.setAdapter(adapter);
    }

    /**
     * The position comes from a row's remove button; notifyDataSetChanged rebinds every row, so
     * later rows get their shifted positions before the next tap.
     */
    void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void addPanelGroup() {
        String baseDigits = BidUtils.UiStringHelpers.getTrimmedText(etPannaDigit);
        String points = BidUtils.UiStringHelpers.getTrimmedText(etPannaPoints);
        String type = spinnerGameType.getSelectedItem().toString();

        // The entry must be exactly three characters; calculatePanelGroup reads each one as a
        // digit.
        if (baseDigits.length() != 3) {
            Toast.makeText(this, getString(R.string.invalid_panna), Toast.LENGTH_SHORT).show();
            return;
        }
        // Points must be at least 10; each BetModel keeps the trimmed string, not a number.
        if (points.isEmpty() || Integer.parseInt(points) < 10) {
            Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Up to 8 distinct panel group combinations (each digit or its +5 counterpart)
        List<String> groupPannas = calculatePanelGroup(baseDigits);

        // Group members arrive in ascending order and each is inserted at index 0, so they show in
        // descending order above older bets: for "123" the top row is 678 and 123 is last of the
        // eight. Entering the same number twice adds its group twice.
        for (String panna : groupPannas) {
            BetModel bet = new BetModel(panna, points, type);
            betList.add(0, bet);
        }

        adapter.notifyDataSetChanged();
        updateTotals();

        // Fields are cleared only after a successful add; failed validation keeps what was typed.
        etPannaDigit.setText("");
        etPannaPoints.setText("");
        Toast.makeText(this, getString(R.string.added_pannas_count, groupPannas.size()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Each digit is paired with itself plus 5 mod 10, giving 2×2×2 = 8 combinations that are
     * sorted into pannas and deduplicated by the set. For "123", {1,6},{2,7},{3,8} give 123, 128,
     * 137, 178, 236, 268, 367, 678. Repeated digits give fewer: "555" pairs each 5 with 0 and
     * yields only 000, 500, 550, 555.
     */
    private List<String> calculatePanelGroup(String pn) {
        int d1 = Character.getNumericValue(pn.charAt(0));
        int d2 = Character.getNumericValue(pn.charAt(1));
        int d3 = Character.getNumericValue(pn.charAt(2));

        int[] v1 = { d1, (d1 + 5) % 10 };
        int[] v2 = { d2, (d2 + 5) % 10 };
        int[] v3 = { d3, (d3 + 5) % 10 };

        java.util.Set<String> uniqueSet = new java.util.HashSet<>();
        for (int i : v1) {
            for (int j : v2) {
                for (int k : v3) {
                    uniqueSet.add(sortPannaDigits(i, j, k));
                }
            }
        }

        // A HashSet has no order, so the list is sorted as strings to make the result order fixed.
        List<String> resultList = new ArrayList<>(uniqueSet);
        java.util.Collections.sort(resultList);
        return resultList;
    }

    /**
     * Sorts three digits ascending with 0 counted as 10, so a zero always goes last: 0, 1, 2
     * becomes "120" and 5, 0, 5 becomes "550".
     */
    private String sortPannaDigits(int d1, int d2, int d3) {
        int[] arr = { d1 == 0 ? 10 : d1, d2 == 0 ? 10 : d2, d3 == 0 ? 10 : d3 };
        Arrays.sort(arr);
        StringBuilder sb = new StringBuilder();
        for (int n : arr) {
            sb.append(n == 10 ? 0 : n);
        }
        return sb.toString();
    }

    private void updateTotals() {
        int totalPoints = 0;
        int totalBids = betList.size();

        for (BetModel bet : betList) {
            // addBetPoints takes the running total and returns the new one; the confirm dialog
            // sums with the same helper, so both show the same figure.
            totalPoints = BidUtils.UiStringHelpers.addBetPoints(bet, totalPoints);
        }

        tvTotalBids.setText(String.valueOf(totalBids));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void updateWalletUI() {
        // The balance is read from WalletManager on each call; this runs at start and from the
        // BidBatch callback.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the sum back from the label updateTotals wrote and checks it against the stored
        // balance before any dialog opens.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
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
        BidUtils.UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvTotalB = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvTotalA = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvName = dialog.findViewById(R.id.tvDialogGameName);
        tvName.setText(gameName != null ? gameName : "PANEL GROUP");

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        int total = 0;
        for (BetModel b : betList)
            total = BidUtils.UiStringHelpers.addBetPoints(b, total);

        // before is read once when the dialog opens and the confirm button checks against this
        // value; with 500 before and 160 total, the dialog shows 340 after.
        int before = walletManager.getWalletBalance();
        tvTotalB.setText(String.valueOf(betList.size()));
        tvTotalA.setText(String.valueOf(total));
        tvBefore.setText(String.valueOf(before));
        tvAfter.setText(String.valueOf(before - total));

        // total is reassigned in the loop and so cannot be captured by the lambda; this copy is
        // effectively final.
        int totalAmount = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // On success the dialog stays open; onBidSubmitResponse dismisses it when a settle
            // returns true.
            if (totalAmount <= before) {
                submitBidsToServer(totalAmount, dialog);
            } else {
                Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog confirmDialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_processing));
        // Not cancelable, so it stays up until a handler dismisses it; the shown handlers do so
        // only on a successful settle, and BidBatch also receives it.
        pd.setCancelable(false);
        pd.show();
        String url = "https://games-portal.example/api/place_bid.php";
        String mobile = sessionManager.getMobile();

        // One request per bet, all added to the shared queue and sent without waiting for
        // one another.
        int totalItems = betList.size();
        // BidBatch gets betList and the progress dialog; the callback re-reads the wallet and
        // redraws the list and totals whenever BidBatch runs it.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < totalItems; i++) {
            // b is final so the anonymous request can read it in getParams, which Volley calls
            // when it builds the body, so each request sends its own bet.
            final BetModel b = betList.get(i);
            // The last reply to come in, once every bet was placed, updates the UI; BidBatch deals
            // with a submission that has failures.
            final BidBatch.Bid bid = batch.bid(b, b.getPoints());
            StringRequest sr = new StringRequest(Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, pd, confirmDialog, totalAmount, response),
                    error -> onBidError(bid, pd, error)) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName != null ? optionName : "PANEL GROUP");
                    // bet_number is the sorted three-digit panna and bet_amount the trimmed points
                    // string exactly as typed.
                    params.put("bet_number", b.getDigit());
                    params.put("bet_amount", b.getPoints());
                    // The session is the spinner label in lower case, so its value follows the
                    // localized string resources.
                    String sess = b.getType().toLowerCase();
                    params.put("session", sess);
                    if (isStarline)
                        params.put("game_type", "starline");
                    else if (isGali)
                        params.put("game_type", "gali");
                    else
                        params.put("game_type", "main");
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    // Each request carries the auth headers built from the application context.
                    return ApiHeaders.auth(getApplicationContext());
                }
            };
            // Each request times out after 10 seconds and is not sent again, so a slow reply places
            // no bet twice.
            sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            ApiQueue.of(this).add(sr);
        }
    }

    /**
     * A reply counts as a success when its JSON has success or status true. Only the settle that
     * returns true dismisses both dialogs, lowers the stored balance by bid.placedPoints() and
     * finishes; other replies leave the screen open. A rejected reply shows the server's message
     * or a default, and unparsable JSON settles as failed with no message shown.
     */
    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int totalAmount, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    // The wallet is reduced locally by the points placed, not set from a
                    // balance returned by the server.
                    walletManager.setBalance(walletManager.getWalletBalance() - bid.placedPoints());
                    Toast.makeText(this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, obj.optString("message", getString(R.string.bid_failed)),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            bid.settle(false);
            e.printStackTrace();
        }
    }

    /**
     * Network and HTTP errors settle the bet as failed and show ApiError's text, falling back to
     * the generic bid error string; the progress dialog is not touched here.
     */
    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.error_placing_bids)),
                Toast.LENGTH_SHORT).show();
    }

}
