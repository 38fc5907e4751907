/*
 * Runs a coin-flip betting screen. The player picks a side and a chip amount, and a flip takes the
 * stake through WalletManager, plays a spinning coin animation, then draws a random side when the
 * animation ends and credits twice the stake on a match. The isFlipping flag ties the steps
 * together: flipCoin sets it, the animation end callback clears it, and side and chip taps are
 * ignored while it is set. Sound and vibration are best-effort and gated by isSoundOn, and the
 * tone generator is released in onDestroy.
 */
package com.norvofen.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CoinFlipActivity extends BaseActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;
    private CasinoCoinView coinView;
    private TextView btnHeads, btnTails;
    private android.widget.ImageView btnSoundToggle;

    /**
     * The five chip views are handled as a group in selectChip, which resets all of them before
     * highlighting the tapped one.
     */
    private TextView chip10, chip20, chip50, chip100, chip500;

    // 0 = HEADS, 1 = TAILS
    private int selectedChoice = 0; 
    /**
     * The default stake of 20 matches chip20, which onCreate highlights at start.
     */
    private int selectedBet = 20;
    /**
     * Set for the whole length of a flip, so the stake and side read when the animation ends are
     * the ones that were placed.
     */
    private boolean isFlipping = false;
    private boolean isSoundOn = true;

    /**
     * Stays null if the ToneGenerator constructor threw, so every use checks for null first.
     */
    private android.media.ToneGenerator toneGen;
    private android.os.Vibrator vibrator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_flip);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        coinView = findViewById(R.id.coinView);

        btnHeads = findViewById(R.id.btnHeads);
        btnTails = findViewById(R.id.btnTails);
        btnSoundToggle = findViewById(R.id.btnSoundToggle);

        chip10 = findViewById(R.id.chip10);
        chip20 = findViewById(R.id.chip20);
        chip50 = findViewById(R.id.chip50);
        chip100 = findViewById(R.id.chip100);
        chip500 = findViewById(R.id.chip500);

        // Init Sound & Vibration
        try {
            // Volume 60 is on ToneGenerator's 0 to 100 scale. A construction failure is swallowed
            // so the screen still works, just silently.
            toneGen = new android.media.ToneGenerator(android.media.AudioManager.STREAM_MUSIC, 60);
        } catch (Exception e) {}
        try {
            // If this lookup fails, vibrator stays null and playCoinSound skips vibration.
            vibrator = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);
        } catch (Exception e) {}

        // Explicit choice select listeners
        btnHeads.setOnClickListener(v -> selectChoice(0));
        btnTails.setOnClickListener(v -> selectChoice(1));

        // Chip select listeners
        chip10.setOnClickListener(v -> selectChip(10, chip10));
        chip20.setOnClickListener(v -> selectChip(20, chip20));
        chip50.setOnClickListener(v -> selectChip(50, chip50));
        chip100.setOnClickListener(v -> selectChip(100, chip100));
        chip500.setOnClickListener(v -> selectChip(500, chip500));

        // Initialize display
        coinView.setHeads(true);
        // These calls run while isFlipping is still false, so they take effect and set the
        // starting highlight to match the field defaults.
        selectChoice(0);
        selectChip(20, chip20);

        View btnBack = findViewById(R.id.btnBack);
        // The back and sound buttons are optional in the layout, but btnFlipCoin is used without a
        // null check, so the layout must contain it.
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        if (btnSoundToggle != null) {
            btnSoundToggle.setOnClickListener(v -> toggleSound());
        }

        View btnFlip = findViewById(R.id.btnFlipCoin);
        btnFlip.setOnClickListener(v -> flipCoin());

        updateWalletDisplay();
    }

    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    private void selectChip(int bet, TextView chipView) {
        // Ignoring chip taps mid-flip keeps selectedBet equal to the stake already taken, because
        // the payout reads selectedBet again at the end of the animation.
        if (isFlipping) return;
        selectedBet = bet;
        
        // Reset all chip backgrounds to standard style
        TextView[] chips = {chip10, chip20, chip50, chip100, chip500};
        // Every chip goes back to the outline style first, so exactly one chip ends up highlighted
        // after the tapped one is restyled.
        for (TextView chip : chips) {
            if (chip != null) {
                chip.setBackgroundResource(R.drawable.btn_quick_amount_bg);
                chip.setTextColor(Color.parseColor("#15bd6a"));
            }
        }
        
        // Active selected chip
        if (chipView != null) {
            chipView.setBackgroundResource(R.drawable.green_btn);
            chipView.setTextColor(Color.WHITE);
        }
    }

    private void selectChoice(int choice) {
        // Side changes are blocked mid-flip because the win check reads selectedChoice only when
        // the animation ends.
        if (isFlipping) return;
        selectedChoice = choice;

        // Highlighting HEADS (choice 0)
        btnHeads.setBackgroundResource(choice == 0 ? R.drawable.green_btn : R.drawable.btn_quick_amount_bg);
        btnHeads.setTextColor(choice == 0 ? Color.WHITE : Color.parseColor("#15bd6a"));

        // Highlighting TAILS (choice 1)
        btnTails.setBackgroundResource(choice == 1 ? R.drawable.green_btn : R.drawable.btn_quick_amount_bg);
        btnTails.setTextColor(choice == 1 ? Color.WHITE : Color.parseColor("#15bd6a"));
    }

    private void toggleSound() {
        isSoundOn = !isSoundOn;
        if (btnSoundToggle != null) {
            // The icon shows the new state, and the toast gives the same feedback in text.
            btnSoundToggle.setImageResource(isSoundOn ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
        }
        android.widget.Toast.makeText(this, isSoundOn ? "Sound ON" : "Sound MUTED", android.widget.Toast.LENGTH_SHORT).show();
    }

    private void playCoinSound() {
        if (!isSoundOn) return;
        try {
            if (toneGen != null) {
                // A 40 ms beep and a 15 ms vibration. Any failure from either is swallowed so a
                // flip never stops over feedback.
                toneGen.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 40);
            }
            
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(15L);
            }
        } catch (Exception e) {}
    }

    private void flipCoin() {
        if (isFlipping) return;

        // Check balance
        if (walletManager.getWalletBalance() < selectedBet) {
            android.widget.Toast.makeText(this, "Insufficient balance! Please add funds.", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // This is set before the deduction, so a second tap during the animation returns at the
        // top instead of charging again.
        isFlipping = true;

        // Deduct balance on server
        walletManager.deductBalanceServer(this, selectedBet, "COIN FLIP", null);
        updateWalletDisplay();

        // 3D rotation animation (5 full spins)
        float scale = getResources().getDisplayMetrics().density;
        // Scaling the camera distance by screen density keeps the depth of the 3D spin comparable
        // across devices.
        coinView.setCameraDistance(8000 * scale);

        // 1800 degrees is five full turns, so the coin ends face-on. The translation and scale
        // holders rise to a peak halfway through and then return to their start values.
        android.animation.PropertyValuesHolder pvhRotationY = android.animation.PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 1800f);
        android.animation.PropertyValuesHolder pvhTranslationY = android.animation.PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -120f, 0f);
        android.animation.PropertyValuesHolder pvhScaleX = android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.25f, 1f);
        android.animation.PropertyValuesHolder pvhScaleY = android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.25f, 1f);

        android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofPropertyValuesHolder(coinView, pvhRotationY, pvhTranslationY, pvhScaleX, pvhScaleY);
        animator.setDuration(2200); // 2.2 second spin
        animator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

        playCoinSound();

        animator.addListener(new android.animation.Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animation) {}
            @Override public void onAnimationEnd(android.animation.Animator animation) {
                // Cleared before the result branch so selection and flipping work again on both
                // the win and loss paths.
                isFlipping = false;

                // A fair coin: heads or tails at even odds; the picked side pays back twice the bet
                boolean result = new java.util.Random().nextBoolean();
                coinView.setHeads(result);
                
                String sideStr = result ? "HEADS" : "TAILS";
                // A true result means heads and choice 0 means heads, so the two sides of the
                // comparison agree exactly on a match. For example, result false with choice 1
                // gives false == false, a win. A bet of 20 was already taken, so crediting 40 nets
                // +20.
                if (result == (selectedChoice == 0)) {
                    walletManager.addBalanceServer(CoinFlipActivity.this, selectedBet * 2, "COIN FLIP WIN", null);
                    updateWalletDisplay();
                    android.widget.Toast.makeText(CoinFlipActivity.this,
                            "Result: " + sideStr + ". You won ₹" + (selectedBet * 2) + "!",
                            android.widget.Toast.LENGTH_LONG).show();
                    // Returning here skips the loss toast below.
                    return;
                }
                android.widget.Toast.makeText(CoinFlipActivity.this, 
                        "Result: " + sideStr + ". You lost ₹" + selectedBet + ". Flip again!", 
                        android.widget.Toast.LENGTH_LONG).show();
            }
            @Override public void onAnimationCancel(android.animation.Animator animation) {}
            @Override public void onAnimationRepeat(android.animation.Animator animation) {}
        });

        animator.start();
    }

    @Override
    public void onDestroy() {
        // Frees the tone generator's audio resources when the screen goes away.
        if (toneGen != null) toneGen.release();
        super.onDestroy();
    }
}
