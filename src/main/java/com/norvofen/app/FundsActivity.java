/*
 * Shows the wallet balance and routes taps to the fund screens and the bottom navigation bar. The
 * balance is read from WalletManager on every resume, so it reflects changes made on screens
 * launched from here. A window-insets listener keeps the bottom bar clear of the system bars.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class FundsActivity extends BaseActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds);
        
        // Both must be set before the first onResume, because updateBalanceUI skips the refresh
        // while either is null.
        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        
        setupWindowInsets();
        setupClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first show and on every return, for example after AddFundActivity or
        // WithdrawFundActivity finishes.
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    /**
     * Keeps the bottom nav just above the system bars, with a 1dp gap.
     */
    WindowInsetsCompat applySystemBarInsets(View v, WindowInsetsCompat insets) {
        // The cast below needs the view to sit in a RelativeLayout; any other parent throws
        // ClassCastException.
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // 1dp is converted to pixels and truncated. At density 2.75 this gives 2, so a 48 px
        // bottom inset yields a 50 px margin.
        int margin = (int) (1 * getResources().getDisplayMetrics().density);
        params.bottomMargin = barInsets.bottom + margin;
        v.setLayoutParams(params);
        // The insets are returned unconsumed, so other views still receive them.
        return insets;
    }

    private void setupWindowInsets() {
        View bottomNav = findViewById(R.id.bottomNavContainer);
        // The listener runs each time insets are dispatched, so the margin follows later changes
        // to the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, this::applySystemBarInsets);
    }

    private void setupClickListeners() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                finish();
            }
        });

        // Navigation Actions
        findViewById(R.id.cardAddFund).setOnClickListener(new View.OnClickListener() {
            // Each card opens its screen on top of this one without finishing it, so Back returns
            // here and onResume refreshes the balance.
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, AddFundActivity.class));
            }
        });

        findViewById(R.id.cardWithdrawFund).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, WithdrawFundActivity.class));
            }
        });

        findViewById(R.id.cardBankDetails).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, BankDetailsActivity.class));
            }
        });

        findViewById(R.id.cardDepositHistory).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, DepositHistoryActivity.class));
            }
        });

        findViewById(R.id.cardWithdrawHistory).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, WithdrawHistoryActivity.class));
            }
        });

        // Bottom Nav
        findViewById(R.id.my_bids).setOnClickListener(new View.OnClickListener() {
            // These tabs open on top of this screen and leave it in place, unlike Home.
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, MyBidsActivity.class));
            }
        });

        findViewById(R.id.nav_casino).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, Casino.class));
            }
        });

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                // With CLEAR_TOP, a Home already in the task has the screens above it closed.
                // finish also closes this screen when no Home is below it.
                Intent intent = new Intent(FundsActivity.this, Home.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.funds).setOnClickListener(new View.OnClickListener() {
            // The user is already on this tab, so only a toast is shown.
            @Override public final void onClick(View v) {
                Toast.makeText(FundsActivity.this, R.string.msg_you_are_on_funds, Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.chats).setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                startActivity(new Intent(FundsActivity.this, ChatsActivity.class));
            }
        });
    }
}
