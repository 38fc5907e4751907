/*
 * Shows the wallet balance and serves as a menu whose cards and bottom-bar items each open a
 * history, funds, chat or other screen. Every click is wired once in onCreate through
 * bindSafeClick, which skips any id the layout lacks instead of crashing. The balance is read from
 * WalletManager on create and again on every resume, so a balance lowered on another screen, as
 * MotorActivity does after placing bids, shows when the user returns.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyBidsActivity extends BaseActivity {
    private WalletManager walletManager;
    private TextView tvWalletBalance;

    /**
     * The null checks make this a no-op if the layout has no balance view. onResume can rely on
     * both fields, since onCreate sets them first.
     */
    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }
    
    /**
     * findViewById returns null for an id that is not in the current layout. The listener is then
     * dropped silently.
     */
    private void bindSafeClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(listener);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bids);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        
        updateBalanceUI();

        bindSafeClick(R.id.btnBack, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bindSafeClick(R.id.cardGameBidHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, GameBidHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardStarlineBidHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, StarlineBidHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardGaliDisawarBidHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, GaliDisawarBidHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardGameWinHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, GameWinHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardStarlineWinHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, StarlineWinHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardGaliWinHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, GaliWinHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardLotteryHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, LotteryHistoryActivity.class));
            }
        });

        bindSafeClick(R.id.cardMiniGamesHistory, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, LuckyGamesHistoryActivity.class));
            }
        });

        // The History tab is this screen, so it only shows a toast and does not start a second
        // copy of itself.
        bindSafeClick(R.id.my_bids, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.widget.Toast.makeText(MyBidsActivity.this, "You are already on History", android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        // The passbook item opens the Casino screen; it does not open a history screen.
        bindSafeClick(R.id.passbook, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, Casino.class));
            }
        });

        bindSafeClick(R.id.home, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing Home in the task and removes the
                // activities above it. finish() also closes this screen if Home was not already
                // below it.
                android.content.Intent intent = new android.content.Intent(MyBidsActivity.this, Home.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        bindSafeClick(R.id.funds, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, FundsActivity.class));
            }
        });

        bindSafeClick(R.id.chats, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyBidsActivity.this, ChatsActivity.class));
            }
        });
    }

    /**
     * Refreshes the balance each time the screen comes back to the foreground, not only when it is
     * first created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateBalanceUI();
    }
}
