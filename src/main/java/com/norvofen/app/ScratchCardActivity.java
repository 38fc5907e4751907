/*
 * Runs a paid scratch card: buying a card checks and deducts 20 from the wallet, picks a weighted
 * random outcome, paints six prize spots and resets the foil. When ScratchView reports a scratch,
 * the listener credits currentWinAmount if it is above zero and highlights the spots whose text
 * equals the won amount. setupCardSpots sets currentWinAmount; the scratch listener and
 * highlightWinningSpots read it. onCreate also lays out a first card through setupCardSpots
 * without charging for it.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class ScratchCardActivity extends BaseActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;

    // UI elements
    private ScratchView scratchView;
    private TextView tvMatchResult;
    private ImageView ivSpot1, ivSpot2, ivSpot3, ivSpot4, ivSpot5, ivSpot6;
    private TextView tvSpot1, tvSpot2, tvSpot3, tvSpot4, tvSpot5, tvSpot6;
    private LinearLayout spot1, spot2, spot3, spot4, spot5, spot6;

    /**
     * Zero means the current card has no win, otherwise the amount it pays; only setupCardSpots
     * assigns it.
     */
    private int currentWinAmount = 0;
    private boolean isCardBought = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_card);

        walletManager = new WalletManager(this);

        // Find UI components
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        scratchView = findViewById(R.id.scratchView);
        tvMatchResult = findViewById(R.id.tvMatchResult);

        spot1 = findViewById(R.id.spot1);
        spot2 = findViewById(R.id.spot2);
        spot3 = findViewById(R.id.spot3);
        spot4 = findViewById(R.id.spot4);
        spot5 = findViewById(R.id.spot5);
        spot6 = findViewById(R.id.spot6);

        tvSpot1 = findViewById(R.id.tvSpot1);
        tvSpot2 = findViewById(R.id.tvSpot2);
        tvSpot3 = findViewById(R.id.tvSpot3);
        tvSpot4 = findViewById(R.id.tvSpot4);
        tvSpot5 = findViewById(R.id.tvSpot5);
        tvSpot6 = findViewById(R.id.tvSpot6);

        ivSpot1 = findViewById(R.id.ivSpot1);
        ivSpot2 = findViewById(R.id.ivSpot2);
        ivSpot3 = findViewById(R.id.ivSpot3);
        ivSpot4 = findViewById(R.id.ivSpot4);
        ivSpot5 = findViewById(R.id.ivSpot5);
        ivSpot6 = findViewById(R.id.ivSpot6);

        // Back button listener
        View btnBack = findViewById(R.id.btnBack);
        // Null-checked, so a layout without btnBack still opens.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScratchCardActivity.this.finish();
                }
            });
        }

        // Scratch callback
        scratchView.setOnScratchListener(new ScratchView.OnScratchListener() {
            @Override
            public void onScratched() {
                if (currentWinAmount > 0) {
                    highlightWinningSpots();
                    // The callback is null, so the result of the credit is not handled here. The
                    // display refresh right after shows whatever getWalletBalance returns at that
                    // moment.
                    walletManager.addBalanceServer(ScratchCardActivity.this, currentWinAmount, "SCRATCH CARD WIN", null);
                    updateWalletDisplay();

                    tvMatchResult.setText("3X MATCH! YOU WON ₹" + currentWinAmount + " CASH!");
                    Toast.makeText(ScratchCardActivity.this, "3X Match! ₹" + currentWinAmount + " credited to your wallet!", Toast.LENGTH_LONG).show();
                } else {
                    tvMatchResult.setText("No 3-Match. Better luck next time!");
                    Toast.makeText(ScratchCardActivity.this, "No Match! Scratch again to win!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Buy Card Button
        findViewById(R.id.btnBuyCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyNewCard();
            }
        });

        setupCardSpots();
        updateWalletDisplay();
    }

    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            // The balance is an int passed into the format string resource.
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    private void setupCardSpots() {
        // Resets every spot to the gold background, which clears the highlights left by the
        // previous card.
        LinearLayout[] spots = {spot1, spot2, spot3, spot4, spot5, spot6};
        for (LinearLayout s : spots) {
            if (s != null) {
                s.setBackgroundResource(R.drawable.gold_scratch_badge_bg);
            }
        }

        // Dynamic outcome generation (weighted)
        Random random = new Random();
        // score is uniform over 0 to 99. The bands below are 0-24 for no win, 25-54 for 5, 55-79
        // for 10, 80-91 for 15 and 92-99 for 17, so a score of 60 yields a win of 10.
        int score = random.nextInt(100);

        if (score < 25) {
            // 25% chance: No 3-match, winAmount = 0
            currentWinAmount = 0;
            // No amount appears three times here; the "₹10" text appears only twice, at spots 1
            // and 3.
            setSpot(1, R.drawable.ic_tile_gem, "₹10");
            setSpot(2, R.drawable.ic_tile_star, "₹50");
            setSpot(3, R.drawable.ic_tile_gem, "₹10");
            setSpot(4, R.drawable.ic_tile_star, "₹500");
            setSpot(5, R.drawable.ic_tile_bomb, "₹0");
            setSpot(6, R.drawable.ic_tile_star, "₹100");
        } else if (score < 55) {
            // 30% chance: Win 5
            currentWinAmount = 5;
            setSpot(1, R.drawable.ic_tile_gem, "₹5");
            setSpot(2, R.drawable.ic_tile_gem, "₹5");
            setSpot(3, R.drawable.ic_tile_star, "₹50");
            setSpot(4, R.drawable.ic_tile_star, "₹500");
            setSpot(5, R.drawable.ic_tile_gem, "₹5"); // Matches 3!
            setSpot(6, R.drawable.ic_tile_star, "₹100");
        } else if (score < 80) {
            // 25% chance: Win 10
            currentWinAmount = 10;
            setSpot(1, R.drawable.ic_tile_gem, "₹10");
            setSpot(2, R.drawable.ic_tile_gem, "₹10");
            setSpot(3, R.drawable.ic_tile_star, "₹50");
            setSpot(4, R.drawable.ic_tile_star, "₹100");
            setSpot(5, R.drawable.ic_tile_gem, "₹10"); // Matches 3!
            setSpot(6, R.drawable.ic_tile_star, "₹500");
        } else if (score < 92) {
            // 12% chance: Win 15
            currentWinAmount = 15;
            // As in each winning layout, exactly three spots carry the won text, here spots 1, 3
            // and 4.
            setSpot(1, R.drawable.ic_tile_gem, "₹15");
            setSpot(2, R.drawable.ic_tile_star, "₹50");
            setSpot(3, R.drawable.ic_tile_gem, "₹15");
            setSpot(4, R.drawable.ic_tile_gem, "₹15"); // Matches 3!
            setSpot(5, R.drawable.ic_tile_star, "₹100");
            setSpot(6, R.drawable.ic_tile_star, "₹500");
        } else {
            // 8% chance: JACKPOT / Win 17
            currentWinAmount = 17;
            setSpot(1, R.drawable.ic_tile_gem, "₹17");
            setSpot(2, R.drawable.ic_tile_gem, "₹17");
            setSpot(3, R.drawable.ic_tile_star, "₹500");
            setSpot(4, R.drawable.ic_tile_gem, "₹17"); // Matches 3!
            setSpot(5, R.drawable.ic_tile_star, "₹100");
            setSpot(6, R.drawable.ic_tile_star, "₹50");
        }
    }

    /**
     * Numbers outside 1 to 6 change nothing.
     */
    private void setSpot(int spotNumber, int drawableRes, String amountText) {
        if (spotNumber == 1) {
            ivSpot1.setImageResource(drawableRes);
            tvSpot1.setText(amountText);
        } else if (spotNumber == 2) {
            ivSpot2.setImageResource(drawableRes);
            tvSpot2.setText(amountText);
        } else if (spotNumber == 3) {
            ivSpot3.setImageResource(drawableRes);
            tvSpot3.setText(amountText);
        } else if (spotNumber == 4) {
            ivSpot4.setImageResource(drawableRes);
            tvSpot4.setText(amountText);
        } else if (spotNumber == 5) {
            ivSpot5.setImageResource(drawableRes);
            tvSpot5.setText(amountText);
        } else if (spotNumber == 6) {
            ivSpot6.setImageResource(drawableRes);
            tvSpot6.setText(amountText);
        }
    }

    private void highlightWinningSpots() {
        if (currentWinAmount > 0) {
            // Highlight the spots that show the amount won
            String won = "₹" + currentWinAmount;
            if (spot1 != null && won.contentEquals(tvSpot1.getText())) spot1.setBackgroundResource(R.drawable.match_badge_highlight);
            if (spot2 != null && won.contentEquals(tvSpot2.getText())) spot2.setBackgroundResource(R.drawable.match_badge_highlight);
            if (spot3 != null && won.contentEquals(tvSpot3.getText())) spot3.setBackgroundResource(R.drawable.match_badge_highlight);
            if (spot4 != null && won.contentEquals(tvSpot4.getText())) spot4.setBackgroundResource(R.drawable.match_badge_highlight);
            if (spot5 != null && won.contentEquals(tvSpot5.getText())) spot5.setBackgroundResource(R.drawable.match_badge_highlight);
        }
    }

    private void buyNewCard() {
        int currentBal = walletManager.getWalletBalance();
        // A balance of 19 is refused and 20 is accepted. The check uses the local WalletManager
        // value.
        if (currentBal < 20) {
            Toast.makeText(this, "Scratch card costs ₹20. Please add funds!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The charge goes through the server with a null callback, and the display is refreshed at
        // once from the local balance.
        walletManager.deductBalanceServer(this, 20, "SCRATCH CARD", null);
        updateWalletDisplay();

        isCardBought = true;
        // Each purchase draws a new outcome, which overwrites currentWinAmount before the foil is
        // reset.
        setupCardSpots();
        tvMatchResult.setText("Scratch foil to reveal matching symbols!");
        scratchView.setVisibility(View.VISIBLE);
        // The foil is made visible and reset after the new spots are painted, so the freshly dealt
        // card is the one the foil covers.
        scratchView.reset();
        Toast.makeText(this, "Card purchased! Drag your finger over the foil to scratch!", Toast.LENGTH_SHORT).show();
    }
}
