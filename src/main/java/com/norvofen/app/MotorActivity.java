/*
 * Lets the user type a set of digits and a stake, expands them into every three-digit panna those
 * digits allow under single-panna or double-panna motor rules, and posts one bid request per
 * panna. Intent extras fix the game, the option and whether it is a gali or starline game; either
 * of the last two hides the session selector and forces the OPEN session. betList is the shared
 * state: addMotorBids prepends to it, removeBet deletes from it, and both refresh the totals.
 * Submitting goes through validateAndSubmit and a confirm dialog before submitBidsToServer, whose
 * replies are counted per bid and finished in handleSubmitResponse or onBidError.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MotorActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigits, etPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvBetList;
    /**
     * Bets in display order, newest first. The same list object is given to PannaBetAdapter,
     * ConfirmBidAdapter and BidBatch, so every change to it must be followed by an adapter
     * notification and a totals refresh.
     */
    private List<BetModel> betList = new ArrayList<>();
    
    private String gameName, optionName;
    private int gameId;
    private String openTime, closeTime;
    
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private PannaBetAdapter adapter;
    /**
     * Set from the is_gali and is_starline extras. Either flag hides the session spinner, forces
     * the OPEN session, and selects the request endpoint and parameter set in submitBidsToServer.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motor);

        // Both managers must exist before initViews runs, because initViews shows the wallet
        // balance straight away.
        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // Becomes -1 when the extra is missing, and that value is still sent as game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();

        // Gali and starline bids always use OPEN (see addMotorBids), so the session selector is
        // hidden for them.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addMotorBids());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", " + optionName);
        }
        updateWalletUI();
    }

    /**
     * Parses a 12-hour time such as "03:30 PM", moves it onto today's date, and reports whether
     * the current moment is later. Null, empty or unparsable input counts as not passed, so the
     * OPEN session stays on offer.
     */
    private boolean isTimePassed(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date date = sdf.parse(timeStr);
            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.setTime(date);
            // Parsing alone gives a date on the epoch day. Copying today's year, month and day
            // onto it makes this a time-of-day comparison. Example: at 16:00, "03:30 PM" becomes
            // today at 15:30, and the method returns true.
            target.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE), 0);
            return now.after(target);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only until the open time has passed. CLOSE is always added, so the
        // spinner is never empty, and after the open time CLOSE is the only choice.
        if (!isTimePassed(openTime)) {
            types.add(getString(R.string.session_open).toUpperCase());
        }
        types.add(getString(R.string.session_close).toUpperCase());
        
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(typeAdapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds the same betList reference, so edits made in this activity show after
        // notifyDataSetChanged.
        adapter = new PannaBetAdapter(betList, new AppCallbackListener(12, this));
        rvBetList.setAdapter(adapter);
    }

    private void addMotorBids() {
        String digitsStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etDigits);
        String pointsStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etPoints);
        // Gali and starline games always use OPEN. Other games use the spinner's selection,
        // falling back to OPEN when nothing is selected.
        String type = (isGali || isStarline) ? getString(R.string.session_open).toUpperCase() : (spinnerGameType.getSelectedItem() != null ? spinnerGameType.getSelectedItem().toString() : getString(R.string.session_open).toUpperCase());

        if (digitsStr.isEmpty()) { Toast.makeText(this, getString(R.string.err_enter_digits), Toast.LENGTH_SHORT).show(); return; }
        // Only ASCII 0–9 pass this check. Spaces, signs and separators are all rejected.
        if (!digitsStr.matches("[0-9]+")) { Toast.makeText(this, getString(R.string.err_numbers_only), Toast.LENGTH_SHORT).show(); return; }

        // An option name containing "DP" in any letter case switches to double-panna rules. Every
        // other name, including a null one, uses single-panna rules.
        boolean isDp = optionName != null && optionName.toUpperCase().contains("DP");
        
        // SP Motor validation: min 3 unique digits
        // DP Motor validation: min 2 unique digits
        Set<Character> uniqueDigits = new LinkedHashSet<>();
        // Repeated digits count once, so "1123" has three unique digits and passes the SP check.
        for (char c : digitsStr.toCharArray()) {
            uniqueDigits.add(c);
        }

        // SP needs at least three distinct digits to form any panna, and DP needs at least two.
        if (!isDp && uniqueDigits.size() < 3) {
            Toast.makeText(this, getString(R.string.err_sp_motor_min_digits), Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (isDp && uniqueDigits.size() < 2) {
            Toast.makeText(this, getString(R.string.err_dp_motor_min_digits), Toast.LENGTH_SHORT).show();
            return;
        }

        if (pointsStr.isEmpty()) { Toast.makeText(this, getString(R.string.enter_points), Toast.LENGTH_SHORT).show(); return; }
        try {
            // A value too large for int throws NumberFormatException and shows the invalid-amount
            // message.
            int pts = Integer.parseInt(pointsStr);
            // The minimum is 10 points, applied to each panna. The same stake goes on every
            // generated panna, so 4 pannas at 10 points add 40 points to the total.
            if (pts < 10) { Toast.makeText(this, getString(R.string.min_points_required), Toast.LENGTH_SHORT).show(); return; }

            List<String> pannas = generateMotorPannas(digitsStr, isDp);
            if (pannas.isEmpty()) { Toast.makeText(this, getString(R.string.err_no_valid_panna), Toast.LENGTH_SHORT).show(); return; }

            for (String panna : pannas) {
                // Each panna is inserted at index 0, so the new batch appears on top in reverse of
                // its sorted order. Pannas already added earlier are not merged and become
                // separate bets.
                betList.add(0, new BetModel(panna, String.valueOf(pts), type));
            }
            adapter.notifyDataSetChanged();
            updateTotals();
            etDigits.setText("");
            etPoints.setText("");
            Toast.makeText(this, getString(R.string.added_bids_count, pannas.size()), Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) { Toast.makeText(this, getString(R.string.err_invalid_amount), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Returns the distinct pannas the digits can form, sorted as strings. For SP, each unordered
     * triple of different digits is one panna. For DP, each ordered pair of different digits gives
     * the first digit twice plus the second.
     */
    private List<String> generateMotorPannas(String digits, boolean isDp) {
        // The HashSet drops any panna produced more than once before the result is sorted.
        Set<String> panns = new HashSet<>();
        Set<Character> uniqueNumbers = new LinkedHashSet<>();
        for (char c : digits.toCharArray()) if (Character.isDigit(c)) uniqueNumbers.add(c);
        // arr keeps the digits in their first-seen order because the LinkedHashSet preserves
        // insertion order.
        int[] arr = new int[uniqueNumbers.size()];
        int index = 0;
        for (char c : uniqueNumbers) { arr[index++] = Character.getNumericValue(c); }
        int n = arr.length;

        if (isDp) {
            // n digits give n·(n−1) DP pannas. Example: digits 1,2 give formatPanna(1,1,2)="112"
            // and formatPanna(2,2,1)="122".
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (i == j) continue;
                    panns.add(formatPanna(arr[i], arr[i], arr[j]));
                }
            }
        } else {
            // n digits give n·(n−1)·(n−2)/6 SP pannas. Example: digits 1,2,3,4 give 123, 124, 134
            // and 234.
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    for (int k = j + 1; k < n; k++) {
                        panns.add(formatPanna(arr[i], arr[j], arr[k]));
                    }
                }
            }
        }
        List<String> result = new ArrayList<>(panns);
        // This is a plain string sort, with each panna already ordered internally by formatPanna.
        // Example: digits 0,1,2 form the single panna "120".
        Collections.sort(result);
        return result;
    }

    /**
     * The digits come out in ascending order with 0 ranked after 9, so 8,5,0 gives "580".
     */
    private String formatPanna(int a, int b, int c) {
        int[] manualArr = {a, b, c};
        // Force sorted order for standard Panna format (e.g. 000, 123, 580)
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                // 0 is compared as if it were 10, so it sorts after 9. Example: 0,0,5 ranks as
                // 10,10,5 and becomes "500". Three passes of compare-and-swap are enough to order
                // three items.
                if ((manualArr[i] == 0 ? 10 : manualArr[i]) > (manualArr[j] == 0 ? 10 : manualArr[j])) {
                    int temp = manualArr[i];
                    manualArr[i] = manualArr[j];
                    manualArr[j] = temp;
                }
            }
        }
        return "" + manualArr[0] + manualArr[1] + manualArr[2];
    }

    /**
     * position must be a valid index into betList; an out-of-range value throws
     * IndexOutOfBoundsException.
     */
    public void removeBet(int position) {
        betList.remove(position);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Recomputes the totals from the whole list each time. A bet whose points do not parse adds
     * nothing instead of stopping the sum.
     */
    private void updateTotals() {
        BidUiHelpers.UiStringHelpers.showListCount(betList, tvTotalBids);
        int total = 0;
        for (BetModel bet : betList) {
            try { total += Integer.parseInt(bet.getPoints()); } catch (NumberFormatException ignored) {}
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void updateWalletUI() { tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance()); }

    /**
     * Compares the summed stake with the locally stored balance before showing the confirm dialog.
     * Each server reply is still checked in handleSubmitResponse.
     */
    private void validateAndSubmit() {
        if (betList.isEmpty()) { Toast.makeText(this, getString(R.string.add_at_least_one_bid), Toast.LENGTH_SHORT).show(); return; }
        int total = 0; for (BetModel bet : betList) { total = BidUiHelpers.UiStringHelpers.addBetPoints(bet, total); }
        int walletBal = walletManager.getWalletBalance();
        if (walletBal < total) { Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show(); return; }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        
        Window window = dialog.getWindow();
        BidUiHelpers.UiStringHelpers.setDialogWindowSize(0, window, dialog, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        
        tvDialogGameName.setText(gameName + " - " + optionName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        // Totals are summed again from betList in the same way as in validateAndSubmit.
        // walletAfter is only a preview; the stored balance is not changed here.
        int total = 0; for(BetModel bet : betList) total = BidUiHelpers.UiStringHelpers.addBetPoints(bet, total);
        int walletBefore = walletManager.getWalletBalance(); int walletAfter = walletBefore - total;

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        tvDialogBalanceBefore.setText(getString(R.string.rupee_symbol) + walletBefore);
        tvDialogBalanceAfter.setText(getString(R.string.rupee_symbol) + walletAfter);

        // The submit listener receives walletBefore and total exactly as they were computed when
        // the dialog was built.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(new ConfirmDialogClickDispatcher(this, walletBefore, total, dialog, 3));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new DialogDismissClickListener(dialog, 7));
        dialog.show();
    }

    /**
     * Checks the balance again with the values the dialog captured. If it is too low, the dialog
     * stays open with a toast. Otherwise the dialog closes and submission starts.
     */
    public void confirmSubmit(int walletBefore, int total, Dialog dialog, View v) {
        if (walletBefore < total) { Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show(); }
        else { dialog.dismiss(); submitBidsToServer(total); }
    }

    private void submitBidsToServer(int totalAmount) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false); pd.show();
        
        // Starline takes precedence over gali; if neither flag is set, the main bid endpoint is
        // used.
        String url = isStarline ? "https://betting-app.example/api/place_starline_bid.php" : (isGali ? "https://betting-app.example/api/place_gali_disawar_bid.php" : "https://betting-app.example/api/place_bid.php");
        // The mobile number is read once and captured by every request in this batch.
        String mobile = sessionManager.getMobile();
        
        // One POST is sent per bid. BidBatch counts the replies and, when some bids failed, takes
        // the placed ones out of betList, so the list must not change while requests are pending.
        // The non-cancelable progress dialog blocks editing meanwhile.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            final BetModel currentBet = betList.get(i);
            // Each bet is registered with the batch before its request is queued. The returned
            // handle is what later settles that bet's reply.
            final BidBatch.Bid bid = batch.bid(currentBet, currentBet.getPoints());
            
            StringRequest request = new StringRequest(Request.Method.POST, url, 
                response -> handleSubmitResponse(bid, pd, totalAmount, response), 
                new PendingRequestListener(this, bid, null, pd)) {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }
                @Override
                public Map<String, String> getParams() {
                    // Volley calls this when it builds the request body. It reads the bet captured
                    // for this loop pass, not whatever betList holds at that time.
                    Map<String, String> params = new HashMap<>();
                    
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    // Starline sends the option name under three keys, the stake under two, and
                    // the digits as panna. Gali and main games send the digits as bet_number and
                    // differ only in game_type.
                    if (isStarline) {
                        params.put("bid_type", optionName); 
                        params.put("bet_type", optionName); 
                        params.put("type", optionName);
                        params.put("bet_amount", currentBet.getPoints());
                        params.put("points", currentBet.getPoints());  
                        params.put("panna", currentBet.getDigit()); 
                        params.put("game_type", "starline");
                    } else if (isGali) {
                        params.put("bet_type", optionName);
                        params.put("bet_number", currentBet.getDigit());
                        params.put("bet_amount", currentBet.getPoints());
                        params.put("game_type", "gali");
                    } else {
                        params.put("bet_type", optionName);
                        params.put("bet_number", currentBet.getDigit());
                        params.put("bet_amount", currentBet.getPoints());
                        params.put("game_type", "main");
                    }
                    
                    // The session is sent in lower case, so "OPEN" is sent as "open".
                    params.put("session", currentBet.getType().toLowerCase());
                    return params;
                }
            };
            // With a 10 s timeout and no retry, a POST that times out is not sent a second time.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * Counts the failed request as a completed one and shows its error message. BidBatch deals
     * with the last reply of a submission that has failures.
     */
    public void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show(); 
    }

    /**
     * A reply counts as accepted when success is true or status equals "success" in any letter
     * case. Anything else, including unparsable JSON, settles the bid as failed and shows a toast.
     */
    public void handleSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, int totalAmount, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Example: {"status":"Success"} passes this check, while
            // {"success":false,"message":"x"} fails it and shows "x".
            if (!json.optBoolean("success", false) && !"success".equalsIgnoreCase(json.optString("status"))) {
                bid.settle(false);
                Toast.makeText(MotorActivity.this, json.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        catch (JSONException e) {
            bid.settle(false);
            Toast.makeText(MotorActivity.this, getString(R.string.response_error), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The local balance is deducted here only when every bid was accepted. If any bid failed,
        // BidBatch takes the placed bids off the balance and out of the list, so submitting again
        // posts only the failed bids.
        if (bid.settle(true)) {
            // The progress dialog is dismissed before finish() so it does not stay attached to a
            // closing window.
            pd.dismiss(); 
            walletManager.setBalance(walletManager.getWalletBalance() - bid.placedPoints()); 
            updateWalletUI(); 
            Toast.makeText(MotorActivity.this, getString(R.string.bids_placed_success), Toast.LENGTH_LONG).show(); 
            finish();
        }
    }
}
