/*
 * Casino hub screen: it shows the wallet balance, opens the mini-game screens from cards, links to
 * the bottom-bar tabs and lists web games loaded from the server. onCreate builds the list over
 * the shared gameList and starts the fetch. CasinoResponseListener carries the reply to
 * onGamesFetched, an error to onGamesFetchError and a tapped game to onGameSelected, which opens
 * the game's URL in GameWebViewActivity. The balance label is re-read from WalletManager on create
 * and on resume.
 */
package com.norvofen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Casino extends BaseActivity {

    private SessionManager sessionManager;
    private WalletManager walletManager;
    private TextView tvWalletBalance;
    /**
     * This is the same list instance the adapter reads. It is changed in place, so the adapter
     * only shows new rows after notifyDataSetChanged.
     */
    private final List<CasinoGameModel> gameList = new ArrayList<>();
    private CasinoAdapter casinoAdapter;

    /**
     * Public entry point so other code can refresh the balance label; it just delegates to the
     * private update.
     */
    public void refreshWalletDisplay() {
        updateWalletDisplay();
    }

    private void updateWalletDisplay() {
        // Both checks let this run safely before onCreate has set the fields, or when the layout
        // has no balance view.
        if (tvWalletBalance != null && walletManager != null) {
            int balance = walletManager.getWalletBalance();
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, balance));
        }
    }

    private void showLotteryBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Buy Mega Lottery Ticket");
        
        builder.setMessage("Select a 3-digit Lucky Number (000 - 999)\nTicket Price: ₹50\n1st Prize: ₹ 1,00,000");
        
        final EditText etLucky = new EditText(this);
        etLucky.setHint("e.g. 777");
        etLucky.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        builder.setView(etLucky);

        builder.setPositiveButton("BUY NOW (₹50)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String num = etLucky.getText().toString().trim();
                if (num.isEmpty() || num.length() > 3) {
                    Toast.makeText(Casino.this, "Please enter a valid 1 to 3 digit number!", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Check balance
                if (walletManager.getWalletBalance() >= 50) {
                    walletManager.deductBalanceServer(Casino.this, 50, "CASINO LOTTERY", null);
                    updateWalletDisplay();
                    Toast.makeText(Casino.this, "Lottery Ticket #" + num + " Purchased Successfully! Good luck for 8:00 PM Draw!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Casino.this, "Insufficient balance! Please add funds.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_casino);

        sessionManager = new SessionManager(this);
        walletManager = new WalletManager(this);

        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        updateWalletDisplay();

        // Back
        View btnBack = findViewById(R.id.btnBack);
        // Each card and button is null-checked, so a layout that leaves one out still opens
        // instead of crashing.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Lottery card opens the lottery screen
        View cardLotteryBuy = findViewById(R.id.cardLotteryBuy);
        if (cardLotteryBuy != null) {
            cardLotteryBuy.setOnClickListener(v -> {
                startActivity(new Intent(Casino.this, MegaLotteryActivity.class));
            });
        }

        // Spin Game Click
        View cardSpinGame = findViewById(R.id.cardSpinGame);
        if (cardSpinGame != null) {
            cardSpinGame.setOnClickListener(v -> {
                startActivity(new Intent(Casino.this, SpinWheelActivity.class));
            });
        }

        // Dice Roll Click
        View cardDiceGame = findViewById(R.id.cardDiceGame);
        if (cardDiceGame != null) {
            cardDiceGame.setOnClickListener(v -> {
                startActivity(new Intent(Casino.this, DiceRollActivity.class));
            });
        }

        // Lucky Mines Click
        View cardMinesGame = findViewById(R.id.cardMinesGame);
        if (cardMinesGame != null) {
            cardMinesGame.setOnClickListener(v -> {
                startActivity(new Intent(Casino.this, LuckyMinesActivity.class));
            });
        }

        // Scratch Card Click
        View cardScratchGame = findViewById(R.id.cardScratchGame);
        if (cardScratchGame != null) {
            cardScratchGame.setOnClickListener(v -> {
                startActivity(new Intent(Casino.this, ScratchCardActivity.class));
            });
        }

        // Bottom Nav
        View btnHome = findViewById(R.id.home);
        // Each bottom tab starts its screen and then finishes this one, so Back from the new
        // screen does not return to the casino.
        if (btnHome != null) btnHome.setOnClickListener(v -> { startActivity(new Intent(this, Home.class)); finish(); });
        View btnMyBids = findViewById(R.id.my_bids);
        if (btnMyBids != null) btnMyBids.setOnClickListener(v -> { startActivity(new Intent(this, MyBidsActivity.class)); finish(); });
        View btnFunds = findViewById(R.id.funds);
        if (btnFunds != null) btnFunds.setOnClickListener(v -> { startActivity(new Intent(this, FundsActivity.class)); finish(); });
        View btnChats = findViewById(R.id.chats);
        if (btnChats != null) btnChats.setOnClickListener(v -> { startActivity(new Intent(this, ChatsActivity.class)); finish(); });

        // Web games from the server; a tap opens the game's page in GameWebViewActivity
        RecyclerView rvCasinoGames = findViewById(R.id.rvCasinoGames);
        // The adapter is created and the fetch started only when the list view exists. Without it,
        // no server request is made.
        if (rvCasinoGames != null) {
            rvCasinoGames.setLayoutManager(new LinearLayoutManager(this));
            // This CasinoResponseListener instance serves only as the row click handler. Taps
            // reach onGameSelected.
            casinoAdapter = new CasinoAdapter(this, gameList, new CasinoResponseListener(this));
            rvCasinoGames.setAdapter(casinoAdapter);
            fetchCasinoGames();
        }
    }

    private void fetchCasinoGames() {
        // Plain GET with no body. Two separate CasinoResponseListener instances act as success and
        // error listeners. getHeaders is overridden so each send carries the auth headers from
        // ApiHeaders.
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET,
                "https://casino-app.example/api/get_casino_games.php", null,
                new CasinoResponseListener(this),
                new CasinoResponseListener(this)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(Casino.this);
            }
        };
        // The request is queued and returns at once. The result arrives later through the
        // listeners above.
        ApiQueue.of(this).add(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up balance changes made in the game screens opened from here.
        updateWalletDisplay();
    }

    /**
     * The list is replaced, not appended. A reply without a "data" array keeps the games shown.
     */
    public void onGamesFetched(JSONObject response) {
        try {
            // Either flag counts as success, and a missing flag counts as false. For example,
            // {"success":true,"data":[...]} passes, while {"message":"x"} shows the toast "x".
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // If an element is not a JSON object, getJSONObject throws after clear has run.
                // The list then holds only the rows before the bad one, and the adapter is not
                // notified.
                JSONArray data = response.getJSONArray("data");
                gameList.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // Missing fields fall back to id 0, empty strings and not live. An empty image
                    // makes the adapter show its local placeholder drawable.
                    gameList.add(new CasinoGameModel(
                            obj.optInt("id", 0),
                            obj.optString("name", ""),
                            obj.optString("category", ""),
                            obj.optString("image", ""),
                            obj.optString("game_url", ""),
                            obj.optBoolean("is_live", false)));
                }
                if (casinoAdapter != null) casinoAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, response.optString("message", getString(R.string.casino_games_load_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.casino_games_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void onGamesFetchError(VolleyError error) {
        // The toast text comes from ApiError.message, with the load-failed string passed as its
        // fallback argument.
        Toast.makeText(this, ApiError.message(error, getString(R.string.casino_games_load_failed)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The game's URL and name go in the extras "url" and "title" exactly as received, even when
     * empty.
     */
    public void onGameSelected(CasinoGameModel model) {
        Intent intent = new Intent(this, GameWebViewActivity.class);
        intent.putExtra("url", model.getGameUrl());
        intent.putExtra("title", model.getName());
        startActivity(intent);
    }
}
