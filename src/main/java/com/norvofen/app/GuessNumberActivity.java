/*
 * Lets the user pick a market, a game type and a session, charges a per-game fee through a server
 * call, and then shows a randomly generated number or three-digit string for that game type.
 * onCreate builds the spinners and then requests markets and fees. Those two responses fill
 * marketDataList and gameFees, which the spinner listeners read to set currentFee and the session
 * choices. Pressing the button runs the checks in handleGetGuess. logTransactionToServer then
 * posts the charge, updates the local balance, may store the result against the returned
 * transaction id, and reveals the result after a two-second delay.
 */
package com.norvofen.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuessNumberActivity extends BaseActivity {

    /**
     * Ten rows of three-digit strings. generateResult picks a row with nextInt(10) and then an
     * entry within it, so the table must keep at least ten rows or that pick throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[][] SINGLE_PANNA_BY_ANK = {
            {"127", "136", "145", "190", "235", "280", "370", "479", "460", "569", "389", "578"},
            {"128", "137", "146", "236", "245", "290", "380", "470", "489", "560", "678", "579"},
            {"129", "138", "147", "156", "237", "246", "345", "390", "480", "570", "679", "589"},
            {"120", "139", "148", "157", "238", "247", "256", "346", "490", "580", "670", "689"},
            {"130", "149", "158", "167", "239", "248", "257", "347", "356", "590", "680", "789"},
            {"140", "159", "168", "230", "249", "258", "267", "348", "357", "456", "690", "780"},
            {"123", "150", "169", "178", "240", "259", "268", "349", "358", "457", "367", "790"},
            {"124", "160", "179", "250", "269", "278", "340", "359", "368", "458", "467", "890"},
            {"125", "134", "170", "189", "260", "279", "350", "369", "378", "459", "567", "468"},
            {"126", "135", "180", "234", "270", "289", "360", "379", "450", "469", "568", "678"}};

    /**
     * Has the same ten-row shape as the single table and is sampled the same way for the double
     * game type; every row here holds nine entries.
     */
    private static final String[][] DOUBLE_PANNA_BY_ANK = {
            {"550", "668", "244", "299", "226", "488", "677", "118", "334"},
            {"100", "119", "155", "227", "335", "344", "399", "588", "669"},
            {"200", "110", "228", "255", "336", "499", "660", "688", "778"},
            {"300", "166", "229", "337", "355", "445", "599", "779", "788"},
            {"400", "112", "220", "266", "338", "446", "455", "699", "770"},
            {"500", "113", "122", "177", "339", "366", "447", "799", "889"},
            {"600", "114", "277", "330", "448", "466", "556", "880", "899"},
            {"700", "115", "133", "188", "223", "377", "449", "557", "566"},
            {"800", "116", "224", "233", "288", "440", "477", "558", "990"},
            {"900", "117", "144", "199", "225", "388", "559", "577", "667"}};

    /**
     * Flat list sampled directly with nextInt(length), so entries can be added or removed without
     * touching the sampling code.
     */
    private static final String[] TRIPLE_PANNA = {
            "000", "111", "222", "333", "444", "555", "666", "777", "888", "999"};

    private TextView      tvBalance, tvGuessedNumber, tvGuessFee;
    private TextView      tvSessionLabel, tvMarketStatus;
    private Spinner       spinnerMarkets, spinnerGameType, spinnerSession;
    private Button        btnGetGuess;
    private ImageView     ivBack;
    private CardView      cardResult;

    /**
     * The wallet manager holds the local balance used by the checks and updated after a charge;
     * the session manager supplies the mobile number and API token.
     */
    private WalletManager walletManager;
    private SessionManager sessionManager;

    /**
     * marketNames backs the market spinner and always starts with one header entry, so the market
     * at index i of marketDataList sits at spinner position i + 1. Both lists must be cleared and
     * filled together.
     */
    private List<String>     marketNames    = new ArrayList<>();
    private ArrayAdapter<String> marketAdapter;
    private List<JSONObject> marketDataList = new ArrayList<>();

    /**
     * Spinner labels with the prompt at index 0. The same strings are the keys of gameFees and are
     * compared in generateResult, so they must stay distinct.
     */
    private String[]         gameTypes;
    private Map<String, Integer> gameFees   = new HashMap<>();
    /**
     * Fee for the selected game type, set by the game type listener and by onFeesResponse. Zero
     * means no game type is chosen, and handleGetGuess rejects that.
     */
    private int              currentFee     = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_number);

        walletManager  = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // Game type names — built at runtime from strings.xml.
        gameTypes = new String[]{
                getString(R.string.select_game_type),
                getString(R.string.single_digit_label),
                getString(R.string.jodi_digit_label),
                getString(R.string.single_panna_label),
                getString(R.string.double_panna_label),
                getString(R.string.triple_panna_label)
        };

        // Order matters. Defaults go into gameFees before the spinner listeners can read it.
        // initViews must run before setupSpinners, which uses the spinner fields. The market
        // adapter must exist before the markets response calls notifyDataSetChanged on it.
        setupDefaultFees();
        initViews();
        setupSpinners();
        updateBalanceUI();
        fetchMarkets();
        fetchFees();

        ivBack.setOnClickListener(v -> finish());
        btnGetGuess.setOnClickListener(v -> handleGetGuess());
    }

    private void setupDefaultFees() {
        // Fallback defaults used when the fees API hasn't responded yet.
        gameFees.put(getString(R.string.single_digit_label), 20);
        gameFees.put(getString(R.string.jodi_digit_label),   50);
        gameFees.put(getString(R.string.single_panna_label),  100);
        gameFees.put(getString(R.string.double_panna_label), 150);
        gameFees.put(getString(R.string.triple_panna_label), 200);
    }

    /**
     * Failures are ignored, so gameFees keeps its defaults; auth headers come from ApiHeaders each
     * time the request is built.
     */
    private void fetchFees() {
        RequestQueue queue = ApiQueue.of(this);

        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.GET,
                "https://app.example/api/get_guess_fees.php", null,
                this::onFeesResponse, error -> { /* silent */ }) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GuessNumberActivity.this);
            }
        };
        queue.add(req);
    }

    /**
     * Stores the fees the server sends under the spinner labels and refreshes the shown fee for
     * the selected game type. Keys missing from "fees" keep their defaults.
     */
    void onFeesResponse(JSONObject response) {
        try {
            // Either flag counts as success. Any other reply leaves gameFees and currentFee
            // unchanged.
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // A missing fees object throws JSONException here, which is caught below before
                // any entry is changed.
                JSONObject fees = response.getJSONObject("fees");
                // The server keys are fixed English names while the map keys are the localized
                // labels. A server key spelled differently falls back to the literal default given
                // here.
                gameFees.put(getString(R.string.single_digit_label),
                        fees.optInt("Single Digit", 20));
                gameFees.put(getString(R.string.jodi_digit_label),
                        fees.optInt("Jodi Digit",   50));
                gameFees.put(getString(R.string.single_panna_label),
                        fees.optInt("Single Panna",  100));
                gameFees.put(getString(R.string.double_panna_label),
                        fees.optInt("Double Panna",  150));
                gameFees.put(getString(R.string.triple_panna_label),
                        fees.optInt("Triple Panna",  200));

                // The response can arrive after the user has already chosen a game type, so
                // currentFee and its label are recomputed here. Position 0 keeps the fee at zero.
                int sel = spinnerGameType.getSelectedItemPosition();
                if (sel > 0 && sel < gameTypes.length) {
                    // getOrDefault yields 0 if the label is absent, which handleGetGuess treats as
                    // an invalid fee.
                    currentFee = gameFees.getOrDefault(gameTypes[sel], 0);
                    if (tvGuessFee != null)
                        tvGuessFee.setText(getString(R.string.guess_fee_format, currentFee));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HTTP and network errors go to onMarketsError; a reply is parsed in onMarketsResponse.
     */
    private void fetchMarkets() {
        RequestQueue queue = ApiQueue.of(this);
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.GET,
                "https://app.example/api/get_main_games.php", null,
                this::onMarketsResponse,
                this::onMarketsError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GuessNumberActivity.this);
            }
        };

        queue.add(req);
    }

    /**
     * Lists the markets that still take a bid today (open bid, open result pending or close bid
     * active) after the "Select Market" entry.
     */
    void onMarketsResponse(JSONObject response) {
        try {
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                JSONArray data = response.getJSONArray("data");
                // Both lists are rebuilt together to keep the offset of one between spinner
                // positions and market objects.
                marketNames.clear();
                marketDataList.clear();
                marketNames.add("Select Market");

                // One clock reading is shared by every market in the loop, so all are judged
                // against the same instant.
                Calendar now = Calendar.getInstance();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject market = data.getJSONObject(i);
                    String name  = market.optString("name", "");
                    boolean closeBidActive = market.optBoolean("close_bid_active", false);
                    String openTime  = market.optString("open_time",  "");
                    String closeTime = market.optString("close_time", "");

                    Calendar openCal  = parseTimeToCalendar(openTime);
                    Calendar closeCal = parseTimeToCalendar(closeTime);

                    boolean openAvail       = false;
                    boolean openResultAvail = false;
                    // Example: open 10:00 AM, close 11:00 AM and now 10:30 give openAvail false
                    // and openResultAvail true. At 9:00 openAvail is true. After 11:00 both are
                    // false, and only close_bid_active can keep the market. If either time fails
                    // to parse, both stay false.
                    if (openCal != null && closeCal != null) {
                        long nowMillis = now.getTimeInMillis();
                        openAvail       = nowMillis < openCal.getTimeInMillis();
                        openResultAvail = nowMillis >= openCal.getTimeInMillis()
                                && nowMillis < closeCal.getTimeInMillis();
                    }

                    // Markets failing all three conditions are left out of both lists. For kept
                    // markets, the computed flags are written back into the stored JSON object.
                    if (openAvail || openResultAvail || closeBidActive) {
                        try {
                            market.put("open_avail",        openAvail);
                            market.put("open_result_avail", openResultAvail);
                            market.put("close_avail",       closeBidActive);
                        } catch (JSONException ignored) {}
                        marketNames.add(name);
                        marketDataList.add(market);
                    }
                }

                marketAdapter.notifyDataSetChanged();
                // A size of one means only the header remains, so no market qualified.
                if (marketNames.size() == 1) {
                    Toast.makeText(this, getString(R.string.no_market_available),
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ApiError.message supplies the shown text, with the localized failure string as its fallback.
     */
    void onMarketsError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.failed_load_markets)),
                Toast.LENGTH_SHORT).show();
    }

    private void setupSpinners() {
        // Seeds the header entry that keeps spinner position 0 as the prompt until
        // onMarketsResponse rebuilds the list.
        marketNames.clear();
        marketNames.add(getString(R.string.select_market));
        marketAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, marketNames);
        marketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMarkets.setAdapter(marketAdapter);

        spinnerMarkets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the prompt, so the session spinner returns to both default choices
                // and the status line is hidden. Any other position maps to marketDataList at pos
                // - 1.
                if (pos == 0) {
                    resetSessionSpinner();
                    if (tvMarketStatus != null) tvMarketStatus.setVisibility(View.GONE);
                } else {
                    updateSessionForMarket(marketDataList.get(pos - 1));
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> gtAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, gameTypes);
        gtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(gtAdapter);

        spinnerGameType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 shows a zero fee; other positions take their fee from gameFees, with
                // 0 if the label is missing.
                if (pos == 0) {
                    currentFee = 0;
                    if (tvGuessFee != null) tvGuessFee.setText(getString(R.string.guess_fee_format, 0));
                } else {
                    currentFee = gameFees.getOrDefault(gameTypes[pos], 0);
                    if (tvGuessFee != null)
                        tvGuessFee.setText(getString(R.string.guess_fee_format, currentFee));
                }
                // The jodi game type hides the session row. logTransactionToServer checks that
                // visibility and sends an empty session in that case.
                if (gameTypes[pos].equals(getString(R.string.jodi_digit_label))) {
                    if (tvSessionLabel != null) tvSessionLabel.setVisibility(View.GONE);
                    if (spinnerSession != null) spinnerSession.setVisibility(View.GONE);
                } else {
                    if (tvSessionLabel != null) tvSessionLabel.setVisibility(View.VISIBLE);
                    if (spinnerSession != null) spinnerSession.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Gives the session spinner its Open and Close entries before any market is chosen.
        resetSessionSpinner();
    }

    /**
     * Restores the two default sessions and re-enables the button that updateSessionForMarket
     * disables for a closed market.
     */
    public void resetSessionSpinner() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.session_open));
        list.add(getString(R.string.session_close));
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinnerSession != null) spinnerSession.setAdapter(a);
        if (btnGetGuess != null) btnGetGuess.setEnabled(true);
    }

    /**
     * Recomputes availability at selection time with the same rules as onMarketsResponse. A market
     * listed at load time can therefore show as closed if its times have passed since then.
     */
    public void updateSessionForMarket(JSONObject marketObj) {
        String openTime  = marketObj.optString("open_time",  "");
        String closeTime = marketObj.optString("close_time", "");
        boolean closeBidActive = marketObj.optBoolean("close_bid_active", false);
        Calendar now = Calendar.getInstance();

        Calendar openCalendar  = parseTimeToCalendar(openTime);
        Calendar closeCalendar = parseTimeToCalendar(closeTime);

        boolean openAvail       = false;
        boolean openResultAvail = false;
        if (openCalendar != null && closeCalendar != null) {
            long nowMillis = now.getTimeInMillis();
            openAvail       = nowMillis < openCalendar.getTimeInMillis();
            openResultAvail = nowMillis >= openCalendar.getTimeInMillis()
                    && nowMillis < closeCalendar.getTimeInMillis();
        }

        // Open is offered before the open time or between open and close; Close is offered only
        // when the server flag is set. Example: after close with close_bid_active true, the only
        // entry is Close.
        List<String> sessions = new ArrayList<>();
        if (openAvail || openResultAvail) sessions.add(getString(R.string.session_open));
        if (closeBidActive)               sessions.add(getString(R.string.session_close));

        // With no session left, the only entry is the market-closed label. handleGetGuess matches
        // that label to refuse the request, and the button is also disabled.
        if (sessions.isEmpty()) {
            sessions.add(getString(R.string.market_closed));
            if (tvMarketStatus != null) {
                tvMarketStatus.setVisibility(View.VISIBLE);
                tvMarketStatus.setText(getString(R.string.market_status_closed,
                        marketObj.optString("name", "")));
                tvMarketStatus.setTextColor(0xFFF44336);
            }
            if (btnGetGuess != null) btnGetGuess.setEnabled(false);
        } else {
            if (tvMarketStatus != null) {
                tvMarketStatus.setVisibility(View.VISIBLE);
                String status = getString(R.string.market_status_open,
                        marketObj.optString("name", ""), openTime, closeTime);
                // At most one of these suffixes is added, since openAvail and openResultAvail
                // cover time ranges that do not overlap.
                if (openResultAvail) status += getString(R.string.status_open_now);
                if (openAvail)       status += getString(R.string.status_open_soon);
                tvMarketStatus.setText(status);
                tvMarketStatus.setTextColor(0xFF4CAF50);
            }
            if (btnGetGuess != null) btnGetGuess.setEnabled(true);
        }

        ArrayAdapter<String> a = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sessions);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinnerSession != null) spinnerSession.setAdapter(a);
    }

    /**
     * Parses a 12-hour time such as 02:30 PM and returns today's date at 14:30:00.000 in the
     * device time zone, dropping the parsed date part. Locale.ENGLISH lets the AM/PM markers parse
     * whatever the device language is. Empty or malformed input throws ParseException, which is
     * caught here, so callers get null.
     */
    private Calendar parseTimeToCalendar(String timeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date date = sdf.parse(timeStr);
            if (date == null) return null;
            Calendar cal      = Calendar.getInstance();
            Calendar timeCal  = Calendar.getInstance();
            timeCal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE,      timeCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND,      0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Each check stops at its first failure with a toast, in this order: market chosen, game type
     * chosen, session not the closed marker, fee positive, local balance covering the fee. The
     * balance test uses the locally stored value, and the server reply then sets the stored
     * balance.
     */
    private void handleGetGuess() {
        if (spinnerMarkets.getSelectedItemPosition() == 0) {
            Toast.makeText(this, getString(R.string.select_market), Toast.LENGTH_SHORT).show(); return;
        }
        if (spinnerGameType.getSelectedItemPosition() == 0) {
            Toast.makeText(this, getString(R.string.err_select_game_type),
                    Toast.LENGTH_SHORT).show(); return;
        }
        // A missing selection becomes an empty string, which passes the closed check.
        String session = (spinnerSession != null && spinnerSession.getSelectedItem() != null)
                ? spinnerSession.getSelectedItem().toString() : "";
        if (session.equals(getString(R.string.market_closed))) {
            Toast.makeText(this, getString(R.string.err_market_closed_msg),
                    Toast.LENGTH_SHORT).show(); return;
        }
        if (currentFee <= 0) {
            Toast.makeText(this, getString(R.string.err_invalid_fee), Toast.LENGTH_SHORT).show(); return;
        }
        if (walletManager.getWalletBalance() < currentFee) {
            Toast.makeText(this,
                    getString(R.string.err_insufficient_fee, currentFee),
                    Toast.LENGTH_SHORT).show(); return;
        }

        logTransactionToServer();
    }

    /**
     * Shows a non-cancelable dialog so the selections cannot be changed while the request is in
     * flight; both the response path and the error path dismiss it.
     */
    private void logTransactionToServer() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_processing)); pd.setCancelable(false); pd.show();

        final String mobile     = sessionManager.getMobile();
        final String marketName = spinnerMarkets.getSelectedItem().toString();
        final String gameType   = spinnerGameType.getSelectedItem().toString();
        // Session is empty when the spinner is hidden, as it is for the jodi game type.
        final String session    = (spinnerSession != null
                && spinnerSession.getVisibility() == View.VISIBLE
                && spinnerSession.getSelectedItem() != null)
                ? spinnerSession.getSelectedItem().toString() : "";
        // The result is generated before the request and sent in it, so the value posted to the
        // server is the one later shown to the user.
        final String generatedResult = generateResult(gameType);

        RequestQueue queue = ApiQueue.of(this);
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/api/add_transaction.php",
                response -> {
                    pd.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        // Either flag counts as success; otherwise the server's message, or a
                        // generic failure string, is shown and nothing is charged locally.
                        if (json.optBoolean("success", false) || json.optBoolean("status", false)) {
                            JSONObject data = json.optJSONObject("data");
                            // Uses the server's wallet_balance truncated to int, so 399.9 becomes
                            // 399. If that key is missing, the fallback is the local balance minus
                            // the fee, e.g. 500 - 100 = 400. With no data object, the fee is
                            // withdrawn locally instead.
                            if (data != null) {
                                walletManager.setBalance(
                                        (int) data.optDouble("wallet_balance",
                                                walletManager.getWalletBalance() - currentFee));
                            } else {
                                walletManager.withdrawFunds(currentFee);
                            }
                            updateBalanceUI();

                            // A transaction id is read only from data; zero or missing skips the
                            // follow-up call that stores the result.
                            int txnId = data != null ? data.optInt("txn_id", 0) : 0;
                            if (txnId > 0) saveResultToServer(txnId, generatedResult);

                            showResult(generatedResult);
                            Toast.makeText(this,
                                    getString(R.string.msg_fee_deducted, currentFee),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this,
                                    json.optString("message", getString(R.string.bid_failed)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.server_error),
                                Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    pd.dismiss();
                    String errorMessage = ApiError.message(error, getString(R.string.network_error));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }

            // Volley calls this when it builds the body, so currentFee is read at that moment
            // rather than captured with the final locals above.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile",      mobile);
                params.put("amount",      String.valueOf(currentFee));
                params.put("type",        "guess_fee");
                params.put("market",      marketName);
                params.put("game_type",   gameType);
                params.put("session",     session);
                params.put("result",      generatedResult);
                params.put("description", getString(R.string.ai_guess_description,
                        marketName, gameType, session));
                return params;
            }
        };

        queue.add(req);
    }

    /**
     * Posts the generated result again, keyed by the transaction id. Replies and errors are both
     * ignored and nothing retries; headers use the application context.
     */
    private void saveResultToServer(int txnId, final String result) {
        RequestQueue queue = ApiQueue.of(this);
        StringRequest updateReq = new StringRequest(Request.Method.POST,
                "https://app.example/api/update_guess_result.php",
                response -> { /* silent */ },
                error    -> { /* silent */ })
        {
            @Override
            public Map<String, String> getHeaders() { return ApiHeaders.auth(getApplicationContext()); }
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("txn_id", String.valueOf(txnId));
                params.put("result", result);
                return params;
            }
        };
        queue.add(updateReq);
    }

    /**
     * Single digit gives 0 to 9. Jodi gives two zero-padded digits, e.g. nextInt(100) = 7 gives
     * 07. The panna types pick a row and then an entry from their tables, and triple picks one of
     * ten strings. A label matching none of these falls through to a single digit.
     */
    private String generateResult(String selectedType) {
        Random r = new Random();
        if (selectedType.equals(getString(R.string.single_digit_label)))
            return String.valueOf(r.nextInt(10));
        if (selectedType.equals(getString(R.string.jodi_digit_label)))
            return String.format(Locale.getDefault(), "%02d", r.nextInt(100));
        if (selectedType.equals(getString(R.string.single_panna_label))) {
            String[] list = SINGLE_PANNA_BY_ANK[r.nextInt(10)];
            return list[r.nextInt(list.length)];
        }
        if (selectedType.equals(getString(R.string.double_panna_label))) {
            String[] list = DOUBLE_PANNA_BY_ANK[r.nextInt(10)];
            return list[r.nextInt(list.length)];
        }
        if (selectedType.equals(getString(R.string.triple_panna_label))) {
            return TRIPLE_PANNA[r.nextInt(TRIPLE_PANNA.length)];
        }
        return String.valueOf(r.nextInt(10));
    }

    /**
     * Hides any earlier result and disables the button for 2000 ms, then sets the text, shows the
     * card and restores the button label. The Handler is bound to the looper of the thread that
     * calls this method.
     */
    private void showResult(final String result) {
        if (btnGetGuess != null) {
            btnGetGuess.setEnabled(false);
            btnGetGuess.setText(getString(R.string.msg_ai_predicting));
        }
        if (cardResult != null) cardResult.setVisibility(View.GONE);

        new Handler().postDelayed(() -> {
            if (tvGuessedNumber != null) tvGuessedNumber.setText(result);
            if (cardResult    != null) cardResult.setVisibility(View.VISIBLE);
            if (btnGetGuess   != null) {
                btnGetGuess.setEnabled(true);
                btnGetGuess.setText(getString(R.string.generate_guess_btn));
            }
        }, 2000);
    }

    /**
     * Shows the whole-number balance with a fixed .00 suffix, e.g. 450 shows as ₹ 450.00. The null
     * checks let this run safely before the views or the wallet manager are set.
     */
    private void updateBalanceUI() {
        if (tvBalance != null && walletManager != null) {
            tvBalance.setText(String.format(Locale.getDefault(), "₹ %d.00",
                    walletManager.getWalletBalance()));
        }
    }

    /**
     * Every view is looked up by id in the layout set in onCreate, so this must run after
     * setContentView.
     */
    private void initViews() {
        tvBalance       = findViewById(R.id.tvBalance);
        tvGuessedNumber = findViewById(R.id.tvGuessedNumber);
        tvGuessFee      = findViewById(R.id.tvGuessFee);
        tvSessionLabel  = findViewById(R.id.tvSessionLabel);
        tvMarketStatus  = findViewById(R.id.tvMarketStatus);
        spinnerMarkets  = findViewById(R.id.spinnerMarkets);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        spinnerSession  = findViewById(R.id.spinnerSession);
        btnGetGuess     = findViewById(R.id.btnGetGuess);
        cardResult      = findViewById(R.id.cardResult);
        ivBack          = findViewById(R.id.ivBack);
    }
}
