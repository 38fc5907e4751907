/*
 * Runs a two-dice betting round against the local wallet. The player picks a LOW (2–6), SEVEN or
 * HIGH (8–12) prediction and a chip amount. A roll deducts the bet, shows twelve random face
 * changes on the main thread, then settles with a payout, a partial refund or a loss message. The
 * choices live in fields that the handlers write and rollDice reads when the roll ends, and
 * isRolling locks those handlers from the moment the bet is taken until the final faces appear.
 * Sound and vibration ticks are optional and are skipped if their services could not be obtained.
 */
package com.norvofen.app;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class DiceRollActivity extends BaseActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;
    private CasinoDiceView diceView1, diceView2;
    private TextView tvDiceTotal;
    private View btnLow, btn7, btnHigh;
    private TextView tvLowTitle, tvLowPayout;
    private TextView tv7Title, tv7Payout;
    private TextView tvHighTitle, tvHighPayout;
    private ImageView btnSoundToggle;
    private TextView chip10, chip20, chip50, chip100, chip500;
    
    /**
     * This value is read only in the final rolling frame, so it must not change mid-roll; the
     * isRolling guard in selectPrediction keeps it fixed. Its default of SEVEN matches the
     * selectPrediction(1) call in onCreate.
     */
    private int selectedPrediction = 1; // 0: low, 1: seven, 2: high
    /**
     * The chip amount is in wallet units. The balance check, the deduction and the payout all read
     * it, and selectChip refuses changes while rolling, so all three see the same value.
     */
    private int selectedBet = 20;
    /**
     * Set before the bet is deducted and cleared in the final frame before any payout. While it is
     * set, repeat rolls and selection changes are blocked; toggleSound does not check it.
     */
    private boolean isRolling = false;
    private boolean isSoundOn = true;
    
    /**
     * Stays null if construction failed; playDiceTick and onDestroy check for that.
     */
    private ToneGenerator toneGen;
    private Vibrator vibrator;

    /**
     * Reads the balance from WalletManager on every call instead of keeping a copy here, so it
     * shows whatever the last deduct or add call recorded. It is called after each wallet change.
     */
    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dice_roll);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        
        diceView1 = findViewById(R.id.diceView1);
        diceView2 = findViewById(R.id.diceView2);
        tvDiceTotal = findViewById(R.id.tvDiceTotal);
        
        btnLow = findViewById(R.id.btnLow);
        btn7 = findViewById(R.id.btn7);
        btnHigh = findViewById(R.id.btnHigh);
        
        tvLowTitle = findViewById(R.id.tvLowTitle);
        tvLowPayout = findViewById(R.id.tvLowPayout);
        tv7Title = findViewById(R.id.tv7Title);
        tv7Payout = findViewById(R.id.tv7Payout);
        tvHighTitle = findViewById(R.id.tvHighTitle);
        tvHighPayout = findViewById(R.id.tvHighPayout);
        
        btnSoundToggle = findViewById(R.id.btnSoundToggle);
        
        chip10 = findViewById(R.id.chip10);
        chip20 = findViewById(R.id.chip20);
        chip50 = findViewById(R.id.chip50);
        chip100 = findViewById(R.id.chip100);
        chip500 = findViewById(R.id.chip500);

        // Setup Tone Generator for crisp casino dice clicks
        try {
            // Volume 60 on the music stream; if construction throws, toneGen stays null and the
            // game runs without beeps.
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        } catch (Exception e) {
        }
        
        // Vibrator Setup
        try {
            // If this lookup fails or returns null, playDiceTick skips vibration.
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        } catch (Exception e) {
        }

        // Header Back Click
        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Sound Toggle Click
        if (btnSoundToggle != null) {
            btnSoundToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSound();
                }
            });
        }

        // Betting Category Panels
        btnLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indices 0, 1 and 2 are the codes that rollDice maps to the LOW, SEVEN and HIGH
                // checks.
                selectPrediction(0);
            }
        });
        btn7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrediction(1);
            }
        });
        btnHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrediction(2);
            }
        });

        // Bet Chips
        chip10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChip(10, chip10);
            }
        });
        chip20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChip(20, chip20);
            }
        });
        chip50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChip(50, chip50);
            }
        });
        chip100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChip(100, chip100);
            }
        });
        chip500.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectChip(500, chip500);
            }
        });

        // Roll Dice Button
        View btnRoll = findViewById(R.id.btnRollDice);
        btnRoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rollDice();
            }
        });

        // Default Initial Selected Values
        diceView1.setDiceValue(3);
        // The starting faces 3 and 4 add up to 7, matching the default SEVEN prediction.
        diceView2.setDiceValue(4);
        selectPrediction(1); // Default: 7
        selectChip(20, chip20); // Default: 20

        // Update wallet balance display
        updateWalletDisplay();
    }

    /**
     * Restyles all three panels on every call. The chosen panel gets the solid background and
     * white text, and the other two go back to their box background and accent colour, so only one
     * panel looks selected. The call is ignored while a roll is in progress.
     */
    private void selectPrediction(int prediction) {
        if (isRolling) return;
        selectedPrediction = prediction;

        // Update Low Panel (Green)
        btnLow.setBackgroundResource(prediction == 0 ? R.drawable.green_btn : R.drawable.green_bet_box_bg);
        tvLowTitle.setTextColor(prediction == 0 ? Color.WHITE : Color.parseColor("#15bd6a"));
        tvLowPayout.setTextColor(prediction == 0 ? Color.WHITE : Color.parseColor("#15bd6a"));

        // Update 7 Panel (Orange)
        btn7.setBackgroundResource(prediction == 1 ? R.drawable.orange_btn : R.drawable.gold_bet_box_bg);
        tv7Title.setTextColor(prediction == 1 ? Color.WHITE : Color.parseColor("#e65100"));
        tv7Payout.setTextColor(prediction == 1 ? Color.WHITE : Color.parseColor("#e65100"));

        // Update High Panel (Green)
        btnHigh.setBackgroundResource(prediction == 2 ? R.drawable.green_btn : R.drawable.green_bet_box_bg);
        tvHighTitle.setTextColor(prediction == 2 ? Color.WHITE : Color.parseColor("#15bd6a"));
        tvHighPayout.setTextColor(prediction == 2 ? Color.WHITE : Color.parseColor("#15bd6a"));
    }

    /**
     * Resets all five chips to the unselected style before highlighting selectedView. The amount
     * and the view are passed separately, so a caller must pair them, such as 20 with chip20, for
     * the highlight to match the stored bet.
     */
    private void selectChip(int amount, TextView selectedView) {
        if (isRolling) return;
        selectedBet = amount;
        
        // Clear selections
        TextView[] chips = {chip10, chip20, chip50, chip100, chip500};
        for (TextView chip : chips) {
            if (chip != null) {
                chip.setBackgroundResource(R.drawable.btn_quick_amount_bg);
                chip.setTextColor(Color.parseColor("#15bd6a"));
            }
        }
        
        // Select target chip
        if (selectedView != null) {
            selectedView.setBackgroundResource(R.drawable.green_btn);
            selectedView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Only flips the flag and the icon. Because playDiceTick checks isSoundOn on every tick,
     * muting during a roll silences the remaining ticks.
     */
    private void toggleSound() {
        isSoundOn = !isSoundOn;
        if (btnSoundToggle != null) {
            btnSoundToggle.setImageResource(isSoundOn ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
        }
        Toast.makeText(this, isSoundOn ? "Sound ON" : "Sound MUTED", Toast.LENGTH_SHORT).show();
    }

    /**
     * When sound is on, each rolling frame plays a 25 ms beep and a 10 ms vibration, so the mute
     * flag governs both. Any exception is swallowed, so a failing audio or vibrator call cannot
     * break the frame loop.
     */
    private void playDiceTick() {
        if (!isSoundOn) return;
        try {
            if (toneGen != null) {
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 25);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(10);
            }
        } catch (Exception e) {
            // Ignore any issues
        }
    }

    private void rollDice() {
        if (isRolling) return;
        
        // Balance check
        int currentBalance = walletManager.getWalletBalance();
        // A balance equal to the bet is enough: with balance 20 and bet 20 the roll goes ahead.
        if (currentBalance < selectedBet) {
            Toast.makeText(this, "Insufficient balance! Please add funds.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Locking before the bet leaves the wallet means every later tap on roll, a panel or a
        // chip is refused until the final frame clears the flag.
        isRolling = true;
        
        // Deduct current bet from wallet (nullable callback)
        walletManager.deductBalanceServer(this, selectedBet, "DICE ROLL", null);
        // Called as soon as the deduction call returns, since there is no callback to wait for.
        updateWalletDisplay();
        
        // Animate the dice rolling!
        RotateAnimation shakeAnim = new RotateAnimation(
                -15, 15, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Twelve repeats give 13 swings of 80 ms each in REVERSE mode, about 1040 ms of shaking.
        // That is close to the roughly 1.1 s taken by the face-change loop.
        shakeAnim.setDuration(80);
        shakeAnim.setRepeatCount(12);
        shakeAnim.setRepeatMode(Animation.REVERSE);
        
        // One animation instance drives both dice, so they shake in step.
        diceView1.startAnimation(shakeAnim);
        diceView2.startAnimation(shakeAnim);

        // Simulated rolling loop (12 random faces before the result)
        Handler handler = new Handler(Looper.getMainLooper());
        // A single-element array lets the anonymous Runnable increment a counter declared in this
        // method.
        final int[] changes = {0};
        final int totalChanges = 12;
        
        // The first frame runs as soon as the main looper reaches it, and later frames follow
        // every 100 ms. The twelfth run, at about 1100 ms, shows a random face and then overwrites
        // it with the real result in the same call, so twelve ticks play in all.
        handler.post(new Runnable() {
            @Override
            public void run() {
                changes[0]++;
                // Change dice dynamically for rolling look
                int dIdx1 = new Random().nextInt(6) + 1;
                int dIdx2 = new Random().nextInt(6) + 1;
                diceView1.setDiceValue(dIdx1);
                diceView2.setDiceValue(dIdx2);
                tvDiceTotal.setText("ROLLING: " + (dIdx1 + dIdx2));

                // Casino dice clicking sound!
                playDiceTick();

                if (changes[0] < totalChanges) {
                    handler.postDelayed(this, 100); // 100ms delay for rolling visual
                } else {
                    // Roll two fair dice
                    int val1 = new Random().nextInt(6) + 1;
                    int val2 = new Random().nextInt(6) + 1;
                    // Totals range from 2 to 12. Seven comes from 6 of the 36 face pairs, while
                    // 2–6 and 8–12 each come from 15 of them.
                    int finalTotal = val1 + val2;

                    // Show the final dice faces
                    diceView1.setDiceValue(val1);
                    diceView2.setDiceValue(val2);
                    tvDiceTotal.setText("DICE TOTAL: " + finalTotal);
                    
                    // Cleared before any wallet call, so the screen unlocks whichever branch runs
                    // below, including the early return on a win.
                    isRolling = false;

                    // A right LOW or HIGH pays twice the bet, a right SEVEN five times
                    boolean won = selectedPrediction == 0 ? finalTotal <= 6
                            : selectedPrediction == 1 ? finalTotal == 7 : finalTotal >= 8;
                    if (won) {
                        // The credit is gross, because the bet was taken at the start of the roll.
                        // A 20 bet on SEVEN with total 7 credits 100, a net gain of 80; a 20 bet
                        // on HIGH with total 9 credits 40, a net gain of 20.
                        int win = selectedBet * (selectedPrediction == 1 ? 5 : 2);
                        walletManager.addBalanceServer(DiceRollActivity.this, win, "DICE ROLL WIN", null);
                        updateWalletDisplay();
                        Toast.makeText(DiceRollActivity.this, "Dice Total: " + finalTotal + ". You won ₹" + win + "!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A loss (the bet is already deducted above)
                    // Near-miss bonus: 35% chance to return 25% of the bet
                    int chance = new Random().nextInt(100);
                    // nextInt(100) yields 0–99, so the values 0–34 give a 35-in-100 chance.
                    boolean isNearMiss = chance < 35; // 35% chance
                    
                    if (isNearMiss) {
                        // The float product is truncated: a bet of 10 refunds 2 (from 2.5), 20
                        // refunds 5 and 50 refunds 12 (from 12.5).
                        int nearMissRefund = (int)(selectedBet * 0.25f); // 25% bonus return
                        // This floor of 1 changes the result only for bets below 4.
                        if (nearMissRefund < 1) nearMissRefund = 1; // min refund
                        
                        walletManager.addBalanceServer(DiceRollActivity.this, nearMissRefund, "DICE ROLL BONUS", null);
                        updateWalletDisplay();
                        
                        Toast.makeText(DiceRollActivity.this, "Close Roll! ₹" + nearMissRefund + " Near-Miss bonus returned to wallet!", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(DiceRollActivity.this, "Dice Total: " + finalTotal + ". You lost ₹" + selectedBet + ". Roll again!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Frees the generator's native resources before the activity is torn down.
        if (toneGen != null) toneGen.release();
        super.onDestroy();
    }
}
