/*
 * Runs a paid wheel spin. The user picks a stake from five amount buttons, then startSpin checks
 * the wallet, deducts the stake through WalletManager, picks a random sector and asks
 * SpinWheelView to animate to it. When the view reports the finished sector, the listener applies
 * the outcome: an extra fixed deduction on sectors 2, 4 and 6, a credit of stake times the label's
 * multiplier on the other odd sectors, and nothing on the remaining even ones. isSpinning blocks
 * new spins and stake changes from the deduction until the listener runs.
 */
package com.norvofen.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class SpinWheelActivity extends BaseActivity {

    // ── Views ─────────────────────────────────────────────────────────────────
    private SpinWheelView spinWheelView;

    private TextView      tvWalletBalance;

    private ImageView     btnSoundToggle;
    private View          btnSpin;

    private TextView      btnBet10;
    private TextView      btnBet20;
    private TextView      btnBet50;
    private TextView      btnBet100;
    private TextView      btnBet500;

    // ── State ─────────────────────────────────────────────────────────────────
    private int     selectedBet = 10;
    /**
     * Set just before the stake is deducted and cleared when onSpinFinished runs. Both startSpin
     * and selectBet return early while it is true.
     */
    private boolean isSpinning = false;
    /**
     * Starts true, and SpinWheelView is told only when the user toggles, so this value and the
     * view's setting are aligned from the first toggle on.
     */
    private boolean isSoundOn  = true;

    private WalletManager walletManager;

    // ─────────────────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spin_wheel);

        walletManager = new WalletManager(this);

        initViews();
        setupClickListeners();
        updateWalletDisplay();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // VIEW INITIALIZATION
    // ─────────────────────────────────────────────────────────────────────────

    private void initViews() {
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        spinWheelView   = findViewById(R.id.spinWheelView);

        btnSoundToggle  = findViewById(R.id.btnSoundToggle);
        btnSpin         = findViewById(R.id.btnSpin);

        // Back button in top bar
        View btnBack = findViewById(R.id.btnBack);
        // The listener is attached only if the layout provides a back button.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());
    }

    private void setupClickListeners() {
        if (btnSoundToggle != null) btnSoundToggle.setOnClickListener(v -> toggleSound());

        btnBet10  = findViewById(R.id.btnBet10);
        btnBet20  = findViewById(R.id.btnBet20);
        btnBet50  = findViewById(R.id.btnBet50);
        btnBet100 = findViewById(R.id.btnBet100);
        btnBet500 = findViewById(R.id.btnBet500);

        if (btnBet10  != null) btnBet10.setOnClickListener(v -> selectBet(10, btnBet10));
        if (btnBet20  != null) btnBet20.setOnClickListener(v -> selectBet(20, btnBet20));
        if (btnBet50  != null) btnBet50.setOnClickListener(v -> selectBet(50, btnBet50));
        if (btnBet100 != null) btnBet100.setOnClickListener(v -> selectBet(100, btnBet100));
        if (btnBet500 != null) btnBet500.setOnClickListener(v -> selectBet(500, btnBet500));
        // Highlights the 10 button so the UI matches the default selectedBet of 10.
        selectBet(10, btnBet10);

        if (btnSpin        != null) btnSpin.setOnClickListener(v -> startSpin());
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WALLET DISPLAY
    // ─────────────────────────────────────────────────────────────────────────

    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // BET SELECTION — highlights the chosen amount button
    // ─────────────────────────────────────────────────────────────────────────

    private void selectBet(int amount, TextView selected) {
        if (isSpinning) return;
        selectedBet = amount;
        // Every button is reset to the unselected style first, then only the chosen one is
        // highlighted.
        TextView[] betButtons = {btnBet10, btnBet20, btnBet50, btnBet100, btnBet500};
        for (TextView button : betButtons) {
            if (button != null) {
                button.setBackgroundResource(R.drawable.btn_quick_amount_bg);
                button.setTextColor(Color.parseColor("#15bd6a"));
            }
        }
        if (selected != null) {
            selected.setBackgroundResource(R.drawable.green_btn);
            selected.setTextColor(Color.WHITE);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SOUND TOGGLE — wired directly to SpinWheelView
    // ─────────────────────────────────────────────────────────────────────────

    private void toggleSound() {
        // The flag is flipped first, so the view, the icon and the toast all reflect the new
        // state.
        isSoundOn = !isSoundOn;
        if (spinWheelView != null) spinWheelView.setSoundEnabled(isSoundOn);
        // Visual feedback: swap icon to indicate state
        if (btnSoundToggle != null) {
            btnSoundToggle.setImageResource(
                isSoundOn ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
        }
        Toast.makeText(this,
            isSoundOn ? "Sound ON" : "Sound MUTED",
            Toast.LENGTH_SHORT).show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SPIN LOGIC
    // ─────────────────────────────────────────────────────────────────────────

    private void startSpin() {
        if (isSpinning) return;

        // ── Balance guard ─────────────────────────────────────────────────────
        int currentBalance = walletManager.getWalletBalance();
        // A balance exactly equal to the stake is allowed to spin.
        if (currentBalance < selectedBet) {
            Toast.makeText(this, "Insufficient balance! Please add funds.", Toast.LENGTH_SHORT).show();
            return;
        }

            // ── Deduct bet before spin ────────────────────────────────────────
            isSpinning = true;
            // No callback is passed, and the wallet label is redrawn immediately from whatever
            // WalletManager holds.
            walletManager.deductBalanceServer(this, selectedBet, "SPIN WHEEL", null);
            updateWalletDisplay();

            // Every sector index is equally likely, from 0 to one less than the number of labels.
            int resultSector    = new Random().nextInt(SpinWheelView.SECTOR_LABELS.length);

            spinWheelView.startSpin(resultSector, new SpinWheelView.SpinListener() {
                @Override
                public void onSpinFinished(int sectorIndex) {
                    // The flag is cleared before the outcome is applied, so the stake buttons and
                    // spin become usable again.
                    isSpinning = false;
                    String landed = SpinWheelView.SECTOR_LABELS[sectorIndex];

                    // These penalties come on top of the stake already taken. For example, a stake
                    // of 10 landing on sector 6 costs 10 + 50 = 60.
                    if (sectorIndex == 2) {
                        walletManager.deductBalanceServer(SpinWheelActivity.this, 10, "SPIN WHEEL PENALTY", null);
                        updateWalletDisplay();
                        Toast.makeText(SpinWheelActivity.this, "Minus ₹10! ₹10 deducted from your wallet.", Toast.LENGTH_LONG).show();
                    } else if (sectorIndex == 4) {
                        walletManager.deductBalanceServer(SpinWheelActivity.this, 20, "SPIN WHEEL PENALTY", null);
                        updateWalletDisplay();
                        Toast.makeText(SpinWheelActivity.this, "Minus ₹20! ₹20 deducted from your wallet.", Toast.LENGTH_LONG).show();
                    } else if (sectorIndex == 6) {
                        walletManager.deductBalanceServer(SpinWheelActivity.this, 50, "SPIN WHEEL PENALTY", null);
                        updateWalletDisplay();
                        Toast.makeText(SpinWheelActivity.this, "Minus ₹50! ₹50 deducted from your wallet.", Toast.LENGTH_LONG).show();
                    } else if (sectorIndex % 2 == 1) {
                        // The odd sectors pay the bet times the label's multiplier, e.g. "5X WIN"
                        int win = (int) (selectedBet * Float.parseFloat(landed.substring(0, landed.indexOf('X'))));
                        walletManager.addBalanceServer(SpinWheelActivity.this, win, "SPIN WHEEL WIN", null);
                        updateWalletDisplay();
                        Toast.makeText(SpinWheelActivity.this, "Wheel landed on " + landed + "! ₹" + win + " credited to your wallet.", Toast.LENGTH_LONG).show();
                    } else {
                        // Sector 0, and any even sector above 6, returns nothing beyond this
                        // message.
                        Toast.makeText(SpinWheelActivity.this, "Wheel landed on " + landed + "! Try again for 10X MEGA!", Toast.LENGTH_LONG).show();
                    }
                }
            });

    }
}
