/*
 * Lets the user build three-digit panna bids from optional left, middle and right digits plus SP,
 * DP and TP checkboxes, then review and post them to a server. Intent extras fix the game, timing
 * and market flags before any view work runs. Each add generates matching pannas, skips ones
 * already listed for the same session, and prepends the rest to betList, which the list adapter,
 * the totals and the confirm dialog all read. Submitting checks the total against the local wallet
 * balance, confirms in a dialog, then sends one POST per bid and lowers the local balance once the
 * batch reports success.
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
import android.widget.CheckBox;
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

import org.json.JSONObject;

public class ChoicePannaActivity extends BaseActivity {

    private TextView tvTitle, tvWalletBalance;
    private TextView tvTotalBids, tvTotalPoints;
    private EditText etLeftDigit, etMiddleDigit, etRightDigit, etPoints;
    private CheckBox cbSP, cbDP, cbTP;
    private Spinner spinnerGameType;
    private RecyclerView rvBetList;

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private PannaBetAdapter adapter;
    /**
     * Passed to PannaBetAdapter and ConfirmBidAdapter; after each change the activity itself calls
     * notifyDataSetChanged and updateTotals.
     */
    private List<BetModel> betList = new ArrayList<>();

    private String gameName;
    private String optionName;
    /**
     * Falls back to -1 when the intent has no game_id, and is sent to the server in that form.
     */
    private int gameId;
    /**
     * Read only for the non-starline parameters, where it picks game_type gali or main.
     */
    private boolean isGali = false;
    /**
     * Chooses the endpoint and which parameter set each bid sends.
     */
    private boolean isStarline = false;
    private String openTime;
    private String closeTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        // Extras are read before initViews and setupSpinner because the title uses gameName and
        // the spinner's OPEN entry depends on openTime.
        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");

        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // Must run first, since setupSpinner and setupRecyclerView use the view fields it fills.
        initViews();
        setupSpinner();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddBid).setOnClickListener(v -> addChoicePannas());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void setupSpinner() {
        ArrayList<String> gameTypes = new ArrayList<>();
        // OPEN is offered only until the open time passes, and a null or unparsable time counts as
        // not passed. CLOSE is always added, so the spinner is never empty and has a selected item
        // when addChoicePannas reads it.
        if (!isTimePassed(openTime)) gameTypes.add(getString(R.string.label_open_caps));
        gameTypes.add(getString(R.string.label_close_caps));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, gameTypes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

     /**
      * Parses a time like 03:30 PM, moves it onto today's date with seconds zeroed and reports
      * whether now is later: for 03:30 PM it is false at 15:29 and true just after 15:30:00.
      * Locale.ENGLISH keeps the AM/PM marker parsable under any device locale, and any parse
      * failure gives false.
      */
     private boolean isTimePassed(String timeStr) {
        if (timeStr == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date resultDate = sdf.parse(timeStr);
            Calendar now = Calendar.getInstance();
            Calendar resultCal = Calendar.getInstance();
            resultCal.setTime(resultDate);
            // Set to today
            resultCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE),
                    resultCal.get(Calendar.HOUR_OF_DAY), resultCal.get(Calendar.MINUTE), 0);
            return now.after(resultCal);
        } catch (Exception e) {
            return false;
        }
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The row callback hands over the bid's position, which removeBet deletes from betList.
        adapter = new PannaBetAdapter(betList, pos -> removeBet(pos));
        rvBetList.setAdapter(adapter);
    }

    /**
     * Removes by index, so pos must be a current position in betList. The whole list is redrawn
     * because every later row shifts up by one.
     */
    void removeBet(int pos) {
        betList.remove(pos);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etLeftDigit = findViewById(R.id.etLeftDigit);
        etMiddleDigit = findViewById(R.id.etMiddleDigit);
        etRightDigit = findViewById(R.id.etRightDigit);
        etPoints = findViewById(R.id.etPoints);
        cbSP = findViewById(R.id.cbSP);
        cbDP = findViewById(R.id.cbDP);
        cbTP = findViewById(R.id.cbTP);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvBetList = findViewById(R.id.rvBetList);

        // Without a game name the layout's own title text stays.
        if (gameName != null) {
            tvTitle.setText(getString(R.string.choice_panna_title_format, gameName));
        }

        updateWalletUI();
        // SP starts checked, so a first add with only digits and points already has a panna type.
        cbSP.setChecked(true); // Default
    }

    private void updateWalletUI() {
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
    }

    private void addChoicePannas() {
        String l = etLeftDigit.getText().toString().trim();
        String m = etMiddleDigit.getText().toString().trim();
        String r = etRightDigit.getText().toString().trim();
        String pts = etPoints.getText().toString().trim();
        // The chosen session label is stored on each bid and later sent, lowercased, as the
        // session parameter.
        String type = spinnerGameType.getSelectedItem().toString();

        // Only all three empty is rejected; any empty field acts as a wildcard in
        // generateChoicePannas.
        if (l.isEmpty() && m.isEmpty() && r.isEmpty()) {
            Toast.makeText(this, R.string.err_enter_at_least_one_digit, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!cbSP.isChecked() && !cbDP.isChecked() && !cbTP.isChecked()) {
            Toast.makeText(this, R.string.err_select_panna_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // The empty check runs first so parseInt never sees an empty string; stakes below 10
        // points are refused.
        if (pts.isEmpty() || Integer.parseInt(pts) < 10) {
            Toast.makeText(this, R.string.min_points_required, Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> generated = generateChoicePannas(l, m, r);

        int count = 0;
        for (String panna : generated) {
            // Duplicate check
            boolean exists = false;
            for (BetModel b : betList) {
                // A bid counts as a duplicate only when both digits and session match, so 120 OPEN
                // and 120 CLOSE can both be listed, while adding the same choice twice adds
                // nothing the second time.
                if (b.getDigit().equals(panna) && b.getType().equals(type)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Inserted at the top, so the newest pannas show first and each generated batch
                // appears in reverse order.
                betList.add(0, new BetModel(panna, pts, type));
                count++;
            }
        }

        // Inputs are cleared only when something was added; the checkboxes and spinner keep their
        // state either way.
        if (count > 0) {
            adapter.notifyDataSetChanged();
            updateTotals();
            clearInputs();
            Toast.makeText(this, getString(R.string.added_pannas_count, count), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.err_no_valid_panna_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks every triple i <= j <= k over dig, 220 in all, so each digit multiset appears once,
     * with 0 held as 10 so it sorts last: 1,2,10 gives 120 and 10,10,10 gives 000. A triple is
     * kept when each non-empty field equals its position's character and its kind is checked.
     * Example: left 1, right 0, only SP checked yields 120 through 190, eight pannas, while 110
     * and 100 are DP and dropped.
     */
    private List<String> generateChoicePannas(String l, String m, String r) {
        List<String> result = new ArrayList<>();
        int[] dig = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}; // 10 represents '0'

        for (int i = 0; i < 10; i++) {
            for (int j = i; j < 10; j++) {
                for (int k = j; k < 10; k++) {
                    int n1 = dig[i];
                    int n2 = dig[j];
                    int n3 = dig[k];

                    // Each field is compared with exactly one character of this string, so a field
                    // holding two or more characters matches nothing.
                    String panna = formatPanna(n1, n2, n3);

                    // Validate panna based on L, M, R constraints
                    boolean matchL = l.isEmpty() || panna.substring(0, 1).equals(l);
                    boolean matchM = m.isEmpty() || panna.substring(1, 2).equals(m);
                    boolean matchR = r.isEmpty() || panna.substring(2, 3).equals(r);

                    if (matchL && matchM && matchR) {
                        // Because the digits are sorted, n1 == n3 holds only when all three are
                        // equal, so the three kinds are exclusive and together cover every triple:
                        // 120 SP, 90 DP and 10 TP.
                        boolean isSP = (n1 != n2 && n2 != n3 && n1 != n3);
                        boolean isDP = (n1 == n2 && n2 != n3) || (n2 == n3 && n1 != n2);
                        boolean isTP = (n1 == n2 && n2 == n3);

                        // As the kinds are exclusive, this chain adds a panna at most once,
                        // exactly when the box for its own kind is checked.
                        if (cbSP.isChecked() && isSP) result.add(panna);
                        else if (cbDP.isChecked() && isDP) result.add(panna);
                        else if (cbTP.isChecked() && isTP) result.add(panna);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns the internal 10 back into the character 0; values 1 to 9 print as themselves.
     */
    private String formatPanna(int a, int b, int c) {
        String sa = (a == 10) ? "0" : String.valueOf(a);
        String sb = (b == 10) ? "0" : String.valueOf(b);
        String sc = (c == 10) ? "0" : String.valueOf(c);
        return sa + sb + sc;
    }

    private void clearInputs() {
        etLeftDigit.setText("");
        etMiddleDigit.setText("");
        etRightDigit.setText("");
        etPoints.setText("");
    }

    /**
     * Each points string already passed parseInt when it was added, so parsing it again here
     * yields the same value.
     */
    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel bet : betList) {
            total += Integer.parseInt(bet.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    /**
     * Rejects an empty list, then compares the summed points with the balance WalletManager holds
     * locally, read fresh on each tap.
     */
    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, R.string.add_at_least_one_bid, Toast.LENGTH_SHORT).show();
            return;
        }
        int total = 0;
        for (BetModel bet : betList) {
            total += Integer.parseInt(bet.getPoints());
        }
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        // Without a game name the title format is filled with an empty string.
        tvDialogGameName.setText(gameName != null ? gameName : getString(R.string.choice_panna_title_format, ""));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirmList.setAdapter(confirmAdapter);

        int totalAmount = 0;
        for (BetModel bet : betList) {
            totalAmount += Integer.parseInt(bet.getPoints());
        }
        int balanceBefore = walletManager.getWalletBalance();
        // Shown as-is, so it goes below zero if the total exceeds the balance.
        int balanceAfter = balanceBefore - totalAmount;

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));
        tvDialogBalanceBefore.setText(String.valueOf(balanceBefore));
        tvDialogBalanceAfter.setText(String.valueOf(balanceAfter));

        final int confirmTotal = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // Compares the balance and total captured when the dialog opened; the wallet is not
            // read again on this tap.
            if (balanceBefore < confirmTotal) {
                Toast.makeText(this, R.string.insufficient_balance, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog stays open while sending; onBidSubmitResponse dismisses it only on the
            // success path.
            submitBidsToServer(confirmTotal, dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog confirmDialog) {
        // Not cancelable, so the back key cannot dismiss the wait while requests are in flight.
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        // Starline bids go to their own endpoint; gali and main share the other and differ only in
        // game_type.
        String url = isStarline ? "https://betting-api.example/api/place_starline_bid.php" : "https://betting-api.example/api/place_bid.php";
        // Read once and captured by every request's parameters.
        String mobile = sessionManager.getMobile();

        // Every bid is a separate POST, and all of them are sent without waiting for earlier
        // responses. BidBatch counts the replies, which may come back in any order.
        BidBatch batch = new BidBatch(this, betList, pd, () -> {
            // Body of the callback handed to BidBatch together with betList and the progress
            // dialog; it refreshes the wallet text, the bid list and the totals, and nothing in
            // this class calls it directly.
            updateWalletUI();
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        for (int i = 0; i < betList.size(); i++) {
            // current is a new final local on each pass, so each request's getParams reads its own
            // bid even though Volley calls it when the request is sent.
            BetModel current = betList.get(i);
            // Each bid gets its own handle from the batch, given the points it stakes; this
            // request's response and error listeners settle exactly that handle.
            final BidBatch.Bid bid = batch.bid(current, current.getPoints());

            // One request per bid
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, pd, confirmDialog, totalAmount, response),
                    error -> onBidError(bid, pd, error)) {
                @Override
                public Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    param.put("mobile", mobile);
                    param.put("game_id", String.valueOf(gameId));
                    param.put("game_name", gameName);
                    
                    // Starline sends the stake under both bet_amount and points and the digits as
                    // panna, with optionName or CHOICE PANNA under three type keys; other games
                    // send the digits as bet_number.
                    if (isStarline) {
                        param.put("bet_type", optionName != null ? optionName : "CHOICE PANNA");
                        param.put("bid_type", optionName != null ? optionName : "CHOICE PANNA");
                        param.put("type", optionName != null ? optionName : "CHOICE PANNA");
                        param.put("bet_amount", current.getPoints());
                        param.put("points", current.getPoints());
                        param.put("panna", current.getDigit());
                        param.put("game_type", "starline");
                    } else {
                        param.put("bet_type", optionName != null ? optionName : "CHOICE PANNA");
                        param.put("bet_number", current.getDigit());
                        param.put("bet_amount", current.getPoints());
                        param.put("game_type", isGali ? "gali" : "main");
                    }
                    // The session label is lowercased for both parameter sets.
                    param.put("session", current.getType().toLowerCase());
                    return param;
                }
            };
            
            // 10 second timeout and no retry, so a slow reply places no bid twice.
            request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                    10000, 0, 1.0f)); // no retry
            // Requests are only queued here; the loop ends before any reply arrives, so all bids
            // are in flight together.
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * The last response to come in, once every bid was placed, closes both dialogs, subtracts the
     * placed points from the local balance and finishes the activity. A response whose body does
     * not report success counts as a failed bid and shows a toast.
     */
    void onBidSubmitResponse(BidBatch.Bid bid, android.app.ProgressDialog pd, Dialog confirmDialog, int amount, String resp) {
        try {
            JSONObject obj = new JSONObject(resp);
            // optBoolean accepts either key, so a body of {"status": true} counts as success just
            // like {"success": true}; with both missing or false the bid fails.
            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                // Only when settle returns true do the dialogs close and the activity finish;
                // other successful replies only record themselves on their handle.
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    // The local balance is lowered by the batch's placedPoints total.
                    walletManager.setBalance(walletManager.getWalletBalance() - bid.placedPoints());
                    Toast.makeText(this, R.string.bids_placed_success, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                bid.settle(false);
                Toast.makeText(this, obj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A body that is not JSON lands here and counts as a failed bid without any toast.
            bid.settle(false);
            e.printStackTrace();
        }
    }

    /**
     * An error is shown for every failed bid. The confirmation dialog stays open so the user can
     * try again.
     */
    void onBidError(BidBatch.Bid bid, android.app.ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        // The toast text is taken from the Volley error, falling back to the generic placing-bids
        // message.
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_placing_some_bids)), Toast.LENGTH_SHORT).show();
    }
}
