/*
 * Runs a mines round against the local wallet. startRound checks the balance, deducts the bet
 * through WalletManager, places BOMB_COUNT distinct bombs and activates the MinesTileAdapter.
 * onTileClick then ends the round on a bomb or grows the multiplier on a gem, and cashOut credits
 * the truncated bet times multiplier. isPlaying gates chip changes, starting and cashing out, and
 * updateRoundDisplay refreshes the texts and buttons after each change.
 */
package com.norvofen.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;

/**
 * Mines game on a 4 x 4 grid. The bet is taken when a round starts and BOMB_COUNT bombs are hidden
 * at random. Each gem found raises the multiplier by the odds of that pick; a bomb ends the round
 * and the bet is lost. Cashing out credits bet times multiplier. Finding every gem cashes out by
 * itself.
 */
public class LuckyMinesActivity extends BaseActivity {

    private static final int TILE_COUNT = 16;
    /**
     * Must stay below TILE_COUNT: the placement loop needs free tiles, and the multiplier divides
     * by the gems still hidden.
     */
    private static final int BOMB_COUNT = 3;

    private WalletManager walletManager;
    private TextView tvWalletBalance;
    private TextView tvMultiplier, tvPotentialWin;
    private TextView btnStartGame, btnCashOut;
    private TextView chip10, chip20, chip50, chip100, chip500;
    private MinesTileAdapter tileAdapter;

    /**
     * Starts at 20 to match chip20, which onCreate selects.
     */
    private int selectedBet = 20;
    private boolean isPlaying = false;
    /**
     * Indexed by adapter position 0 to 15 and rewritten at the start of each round.
     */
    private final boolean[] isBomb = new boolean[TILE_COUNT];
    private int gemsFound = 0;
    /**
     * Only startRound resets this to 1.0, so after a round ends the display keeps showing that
     * round's last multiplier.
     */
    private double multiplier = 1.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_mines);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvMultiplier = findViewById(R.id.tvMultiplier);
        tvPotentialWin = findViewById(R.id.tvPotentialWin);
        btnStartGame = findViewById(R.id.btnStartGame);
        btnCashOut = findViewById(R.id.btnCashOut);

        chip10 = findViewById(R.id.chip10);
        chip20 = findViewById(R.id.chip20);
        chip50 = findViewById(R.id.chip50);
        chip100 = findViewById(R.id.chip100);
        chip500 = findViewById(R.id.chip500);

        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        RecyclerView rvMinesGrid = findViewById(R.id.rvMinesGrid);
        rvMinesGrid.setLayoutManager(new GridLayoutManager(this, 4));
        // Taps reach onTileClick only while the adapter is active, i.e. during a round.
        tileAdapter = new MinesTileAdapter(this::onTileClick);
        rvMinesGrid.setAdapter(tileAdapter);

        chip10.setOnClickListener(v -> selectChip(10, chip10));
        chip20.setOnClickListener(v -> selectChip(20, chip20));
        chip50.setOnClickListener(v -> selectChip(50, chip50));
        chip100.setOnClickListener(v -> selectChip(100, chip100));
        chip500.setOnClickListener(v -> selectChip(500, chip500));

        btnStartGame.setOnClickListener(v -> startRound());
        btnCashOut.setOnClickListener(v -> cashOut());

        // Goes through selectChip so the default chip is styled; isPlaying is still false here.
        selectChip(20, chip20);
        updateRoundDisplay();
        updateWalletDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on return, since the balance may have changed on another screen.
        updateWalletDisplay();
    }

    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    /**
     * The bet cannot change during a round, because the win is worked out from it.
     */
    private void selectChip(int bet, TextView chipView) {
        if (isPlaying) return;
        selectedBet = bet;

        // Every chip is reset to the plain style first, so only the chosen one ends up
        // highlighted.
        TextView[] chips = {chip10, chip20, chip50, chip100, chip500};
        for (TextView chip : chips) {
            if (chip != null) {
                chip.setBackgroundResource(R.drawable.btn_quick_amount_bg);
                chip.setTextColor(Color.parseColor("#15bd6a"));
            }
        }
        if (chipView != null) {
            chipView.setBackgroundResource(R.drawable.green_btn);
            chipView.setTextColor(Color.WHITE);
        }
        updateRoundDisplay();
    }

    private void startRound() {
        if (isPlaying) return;

        // Compares against the balance WalletManager holds before anything is deducted.
        if (walletManager.getWalletBalance() < selectedBet) {
            Toast.makeText(this, R.string.mines_insufficient_balance, Toast.LENGTH_SHORT).show();
            return;
        }

        // No callback is passed, and the round starts on the following lines without checking any
        // result of the deduction.
        walletManager.deductBalanceServer(this, selectedBet, "LUCKY MINES", null);
        updateWalletDisplay();

        // Fresh random bombs for every round
        Random random = new Random();
        // Bombs from the previous round are cleared before new ones are placed.
        for (int i = 0; i < TILE_COUNT; i++) isBomb[i] = false;
        int placed = 0;
        // Picks that land on an existing bomb are repeated, so exactly BOMB_COUNT distinct tiles
        // end up as bombs.
        while (placed < BOMB_COUNT) {
            int pos = random.nextInt(TILE_COUNT);
            if (!isBomb[pos]) {
                isBomb[pos] = true;
                placed++;
            }
        }

        gemsFound = 0;
        multiplier = 1.0;
        isPlaying = true;
        // The grid is reset before the adapter is made active, so no tile from the last round can
        // be tapped.
        tileAdapter.resetGrid();
        tileAdapter.setGameActive(true);
        updateRoundDisplay();
        Toast.makeText(this, R.string.mines_round_started, Toast.LENGTH_SHORT).show();
    }

    void onTileClick(int position) {
        // An open tile counts only once.
        if (tileAdapter.getTileState(position) != MinesTileAdapter.TILE_HIDDEN) return;

        if (isBomb[position]) {
            // The hit tile is marked before endRound reveals the rest.
            tileAdapter.setTileState(position, MinesTileAdapter.TILE_BOMB);
            endRound();
            // The lost amount is the bet already deducted in startRound; nothing is refunded.
            Toast.makeText(this, getString(R.string.mines_bomb_hit, selectedBet), Toast.LENGTH_LONG).show();
            return;
        }

        // The multiplier grows by the odds of this pick: hidden tiles over hidden gems, before
        // the pick. With 3 bombs the first gem gives 16/13, about 1.23x.
        int hidden = TILE_COUNT - gemsFound;
        int hiddenGems = TILE_COUNT - BOMB_COUNT - gemsFound;
        // multiplier is a double, so the product is taken before dividing. Second gem: 16/13 ×
        // 15/12 ≈ 1.538. Clearing all 13 gems gives (16·15·14)/(3·2·1) = 560.
        multiplier = multiplier * hidden / hiddenGems;
        gemsFound++;
        tileAdapter.setTileState(position, MinesTileAdapter.TILE_GEM);
        updateRoundDisplay();

        // With 3 bombs this fires on the 13th gem, when no hidden tile is safe any more.
        if (gemsFound == TILE_COUNT - BOMB_COUNT) {
            cashOut();
        }
    }

    private void cashOut() {
        if (!isPlaying) return;
        // With no gem found the round stays open and the bet stays in play.
        if (gemsFound == 0) {
            Toast.makeText(this, R.string.mines_pick_tile_first, Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: a bet of 20 after two gems gives 20 × 1.538 ≈ 30.77, truncated to 30.
        int win = currentWin();
        endRound();
        // endRound runs first, so isPlaying is false and a second tap on cash out returns early.
        walletManager.addBalanceServer(this, win, "LUCKY MINES WIN", null);
        updateWalletDisplay();
        Toast.makeText(this, getString(R.string.mines_cashed_out, win), Toast.LENGTH_LONG).show();
    }

    /**
     * Stops taps and opens every tile still hidden, showing where the bombs really were.
     */
    private void endRound() {
        isPlaying = false;
        tileAdapter.setGameActive(false);
        // Receives the full bomb array so every hidden bomb can be shown.
        tileAdapter.revealAllBombs(isBomb);
        updateRoundDisplay();
    }

    private int currentWin() {
        // The int cast truncates toward zero, so fractions of a point are dropped.
        return (int) (selectedBet * multiplier);
    }

    private void updateRoundDisplay() {
        if (tvMultiplier != null) {
            tvMultiplier.setText(getString(R.string.mines_multiplier_format, multiplier));
        }
        if (tvPotentialWin != null) {
            // The potential win reads 0 outside a round, even though the multiplier text keeps its
            // last value.
            tvPotentialWin.setText(getString(R.string.mines_win_format, isPlaying ? currentWin() : 0));
        }
        if (btnStartGame != null) {
            // Start and cash out are always enabled in opposite states, with the disabled one
            // dimmed.
            btnStartGame.setEnabled(!isPlaying);
            btnStartGame.setAlpha(isPlaying ? 0.5f : 1f);
        }
        if (btnCashOut != null) {
            btnCashOut.setEnabled(isPlaying);
            btnCashOut.setAlpha(isPlaying ? 1f : 0.5f);
        }
    }
}
