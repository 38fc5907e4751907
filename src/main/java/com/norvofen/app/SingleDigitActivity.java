/*
 * Lets the user put points on the digits 0 to 9 and submits them as bets. The grid adapter
 * collects an amount per digit and reports totals back through onBetChanged. The submit button
 * checks the bets against a minimum of 10, the wallet balance and, for main games, whether the
 * open session has passed, then shows a confirm dialog with the before and after balance.
 * Confirming sends one POST per bet through a BidBatch, and the reply whose settle call returns
 * true closes the dialogs, stores the new balance and finishes the screen. The is_gali and
 * is_starline extras pick the endpoint and the parameters, and hide the OPEN/CLOSE selector.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvofen.app.BidUiHelpers.UiStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the adapter's listener, so the totals labels follow each edit in the grid.
 */
public class SingleDigitActivity extends BaseActivity implements SingleDigitAdapter.OnBetChangeListener {

    /**
     * tvTotalPoints also serves as the source of the total that submit checks against the wallet.
     */
    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private RecyclerView rvDigits;
    private Spinner spinnerGameType;
    private SingleDigitAdapter adapter;
    private WalletManager walletManager;
    private String gameName;
    /**
     * Both times come from the intent as strings, and isTimePassed parses them in the 'hh:mm a'
     * form.
     */
    private String openTime;
    private String closeTime;
    /**
     * These two flags choose the endpoint, the request parameters and whether the session selector
     * shows; both false means a main game.
     */
    private boolean isGali = false;
    private boolean isStarline = false;
    /**
     * Shown in the title and sent as bet_type; it falls back to SINGLE DIGIT when the option_name
     * extra is absent.
     */
    private String betType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit);

        walletManager = new WalletManager(this);

        gameName = getIntent().getStringExtra("game_name");
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        betType = getIntent().getStringExtra("option_name");
        if (betType == null)
            betType = "SINGLE DIGIT";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // The order matters: initViews finds the views that the next two calls configure, and
        // setupSpinner needs openTime already read.
        initViews();
        setupSpinner();
        setupRecyclerView();

        if (gameName != null) {
            tvTitle.setText(getString(R.string.game_title_placeholder, gameName, betType));
        }

        // Gali and starline bets take no session choice, so the selector is hidden and the submit
        // checks skip the spinner for them.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // Keys are digit positions 0 to 9 and values are the typed text, so an empty map means
            // no field holds text.
            Map<Integer, String> betMap = adapter.getBetMap();
            if (betMap.isEmpty()) {
                Toast.makeText(this, R.string.err_add_some_bids, Toast.LENGTH_SHORT).show();
                return;
            }

            // Validate minimum bid amount
            for (String amount : betMap.values()) {
                // An amount that does not parse is passed over here; only parsed values below 10
                // stop the submit, e.g. "5" stops it and "10" passes.
                try {
                    if (Integer.parseInt(amount) < 10) {
                        Toast.makeText(this, R.string.err_min_bet_10, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception ignored) {
                }
            }

            // The total is read back from the label that onBetChanged last set, and stays 0 if
            // that text does not parse.
            int totalPoints = 0;
            try {
                totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
            } catch (Exception ignored) {
            }

            // A total equal to the balance is allowed: 500 points against a balance of 500 passes.
            if (totalPoints > walletManager.getWalletBalance()) {
                Toast.makeText(this, R.string.err_insufficient_balance, Toast.LENGTH_SHORT).show();
                return;
            }

            // OPEN can still be selected if the spinner was filled before the open time passed, so
            // the time is checked again at submit.
            if (!isGali && !isStarline) {
                String selectedType = spinnerGameType.getSelectedItem().toString();
                if (selectedType.equals("OPEN") && isTimePassed(openTime)) {
                    Toast.makeText(this, R.string.err_open_closed_select_close, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            showConfirmDialog();
        });
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        rvDigits = findViewById(R.id.rvDigits);
        spinnerGameType = findViewById(R.id.spinnerGameType);

        updateBalanceUI();
    }

    /**
     * Parses a 12-hour time such as 02:30 PM, moves it onto today's date and reports whether now
     * is later; null or unparsable input counts as not passed.
     */
    private boolean isTimePassed(String timeStr) {
        if (timeStr == null)
            return false;
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Date gameTime = sdf.parse(timeStr);
            java.util.Calendar current = java.util.Calendar.getInstance();
            java.util.Calendar gameCal = java.util.Calendar.getInstance();
            gameCal.setTime(gameTime);
            // Only hour and minute are kept from the parsed time and seconds are zeroed, so at
            // 14:30:15 a 02:30 PM game already counts as passed.
            gameCal.set(current.get(java.util.Calendar.YEAR), current.get(java.util.Calendar.MONTH),
                    current.get(java.util.Calendar.DAY_OF_MONTH), gameCal.get(java.util.Calendar.HOUR_OF_DAY),
                    gameCal.get(java.util.Calendar.MINUTE), 0);
            return current.after(gameCal);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * OPEN is offered only while the open time lies ahead, and CLOSE is always added, so the
     * spinner is never empty.
     */
    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        if (!isTimePassed(openTime)) {
            types.add("OPEN");
        }
        types.add("CLOSE");

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

    private void setupRecyclerView() {
        // Two columns over the ten digits give five rows.
        rvDigits.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new SingleDigitAdapter(this);
        rvDigits.setAdapter(adapter);
    }

    /**
     * Builds the bet list from the adapter map, sums the points and shows the balance that would
     * remain; the list built here is the one sent on confirm.
     */
    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        UiStringHelpers.setDialogWindowSize(0, dialog.getWindow(), dialog, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        tvDialogGameName.setText(gameName != null ? gameName : getString(R.string.bid_game_label));

        List<BetModel> bets = new ArrayList<>();
        int totalAmount = 0;
        Map<Integer, String> map = adapter.getBetMap();

        // For gali or starline the option name is shown as the session, otherwise the spinner
        // choice; submitBidsToServer works out its own session value.
        String gameTypeStr = (isGali || isStarline) ? getIntent().getStringExtra("option_name")
                : spinnerGameType.getSelectedItem().toString();

        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            // The digit key becomes the bet number as a string, e.g. key 7 gives number "7",
            // paired with its amount text.
            int points = Integer.parseInt(entry.getValue());
            bets.add(new BetModel(String.valueOf(entry.getKey()), entry.getValue(), gameTypeStr));
            totalAmount += points;
        }

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(bets));

        tvDialogTotalBids.setText(String.valueOf(bets.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));

        int balanceBefore = walletManager.getWalletBalance();
        tvDialogBalanceBefore.setText(String.valueOf(balanceBefore));
        // The after balance is only a preview, e.g. 1000 before and 250 bid shows 750; nothing is
        // deducted until a server reply arrives.
        tvDialogBalanceAfter.setText(String.valueOf(balanceBefore - totalAmount));

        final int finalTotalAmount = totalAmount;

        // The bets list and the total are captured here, so grid edits made while the dialog is
        // open are not sent.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            submitBidsToServer(bets, finalTotalAmount, dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Sends one POST per bet, all to the same endpoint. The last reply to come in, once every bet
     * was placed, closes both dialogs, stores the new balance and finishes the screen; a failed
     * bet shows a toast, and BidBatch deals with a submission that has failures.
     */
    private void submitBidsToServer(List<BetModel> bets, int totalAmount, Dialog confirmDialog) {
        // The progress dialog cannot be cancelled, so it stays up until a reply handler or the
        // batch dismisses it.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_placing_bids));
        pd.setCancelable(false);
        pd.show();

        // Starline takes precedence when both flags are set.
        String url = isStarline ? "https://betting-backend.example/api/place_starline_bid.php"
                : (isGali ? "https://betting-backend.example/api/place_gali_disawar_bid.php"
                        : "https://betting-backend.example/api/place_bid.php");
        SessionManager session = new SessionManager(this);
        String mobile = session.getMobile();

        // Gali and starline always send session open; main games send the spinner choice in lower
        // case, e.g. CLOSE becomes close.
        String gameTypeStr = (isGali || isStarline) ? "open"
                : spinnerGameType.getSelectedItem().toString().toLowerCase();

        // After a partial failure the placed digits leave the board as well, so that submitting
        // anew sends only the failed ones
        BidBatch batch = new BidBatch(this, bets, pd, () -> {
            // Runs as the callback handed to BidBatch: it refreshes the balance, keeps in the map
            // only digits whose number still matches a bet in the list, then redraws the grid and
            // totals.
            updateBalanceUI();
            adapter.getBetMap().keySet().removeIf(d -> bets.stream().noneMatch(b -> b.getNumber().equals(String.valueOf(d))));
            adapter.notifyDataSetChanged();
            adapter.calculateTotals();
        });
        for (int i = 0; i < bets.size(); i++) {
            BetModel bet = bets.get(i);
            // Each bet is registered with the batch before its request is built, so that request's
            // handlers settle the matching entry.
            final BidBatch.Bid bid = batch.bid(bet, bet.getAmount());
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> onBidSubmitResponse(bid, pd, confirmDialog, totalAmount, response),
                    error -> onBidError(bid, pd, error)) {
                @Override
                public java.util.Map<String, String> getHeaders() {
                    return ApiHeaders.auth(getApplicationContext());
                }

                @Override
                public java.util.Map<String, String> getParams() {
                    // Volley builds the params when it sends the request, and game_id falls back
                    // to 0 when the extra is missing.
                    java.util.HashMap<String, String> params = new java.util.HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(getIntent().getIntExtra("game_id", 0)));
                    params.put("game_name", gameName);
                    // Starline sends the type and the amount under several keys; other games send
                    // only bet_type, bet_number and bet_amount.
                    if (isStarline) {
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bet.getAmount());
                        params.put("points", bet.getAmount());
                        // One-character numbers are sent as a digit, longer ones as a panna
                        if (bet.getNumber().length() == 1) {
                            params.put("digit", bet.getNumber());
                        } else {
                            params.put("panna", bet.getNumber());
                        }
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bet.getNumber());
                        params.put("bet_amount", bet.getAmount());
                    }
                    params.put("session", gameTypeStr);
                    // Tells the server which of the three game kinds the bet belongs to, following
                    // the same precedence as the endpoint choice.
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return params;
                }
            };
            // Each request waits 10 seconds and is not sent again, so a slow reply places no bet twice.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // All requests are queued at once, so their replies can arrive in any order.
            ApiQueue.of(this).add(request);
        }
    }

    /**
     * A reply counts as success when success or status is true. Only the settle call that returns
     * true closes the dialogs and finishes; the new balance comes from remaining_balance, or else
     * the stored balance minus the batch's placedPoints, e.g. 1000 - 300 = 700.
     */
    void onBidSubmitResponse(BidBatch.Bid bid, ProgressDialog pd, Dialog confirmDialog, int totalAmount, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                if (bid.settle(true)) {
                    pd.dismiss();
                    confirmDialog.dismiss();
                    int newBal = obj.optInt("remaining_balance",
                            walletManager.getWalletBalance() - bid.placedPoints());
                    walletManager.setBalance(newBal);
                    updateBalanceUI();
                    Toast.makeText(SingleDigitActivity.this, R.string.bids_placed_success,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // A rejected reply settles the bid as failed and shows the server's message if it
                // has one.
                bid.settle(false);
                Toast.makeText(SingleDigitActivity.this,
                        obj.optString("message", getString(R.string.bid_failed)), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            // A reply that is not valid JSON also counts as a failed bid.
            bid.settle(false);
            e.printStackTrace();
        }
    }

    /**
     * A network or HTTP error settles the bid as failed, the same as a rejected reply.
     */
    void onBidError(BidBatch.Bid bid, ProgressDialog pd, VolleyError error) {
        bid.settle(false);
        Toast.makeText(SingleDigitActivity.this,
                ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT)
                .show();
    }

    private void updateBalanceUI() {
        // Reads the stored balance, which only changes here after a successful reply.
        int balance = walletManager.getWalletBalance();
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, balance));
    }

    @Override
    public void onBetChanged(int totalBids, int totalPoints) {
        tvTotalBids.setText(String.valueOf(totalBids));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }
}
