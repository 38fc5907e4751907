/*
 * Shows the play screen for one Gali Disawar game: the wallet balance, the game title and its
 * closing time, all read from the launching intent's extras. A two-column grid lists three bet
 * options through GameOptionAdapter, which also gets the game name, close time and id. The balance
 * is read again on every resume.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GaliDisawarPlayActivity extends BaseActivity {

    private TextView tvWalletBalance;
    private WalletManager walletManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar_play);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        updateBalanceUI();

        String gameName = getIntent().getStringExtra("game_name");
        String closeTime = getIntent().getStringExtra("close_time");
        // -1 is used when the extra is absent and is passed on to the adapter unchanged.
        int gameId = getIntent().getIntExtra("game_id", -1);

        // If no game name is given, the title and the adapter both fall back to "GALI DISAWAR".
        if (gameName != null) {
            ((TextView) findViewById(R.id.tvGameTitle)).setText(gameName);
        } else {
            ((TextView) findViewById(R.id.tvGameTitle)).setText("GALI DISAWAR");
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // A missing close_time shows as "--" in the closing-time text.
        String statusText = getString(R.string.betting_closes_at_format, (closeTime != null ? closeTime : "--"));
        ((TextView) findViewById(R.id.tvStatusInfo)).setText(statusText);

        RecyclerView rvOptions = findViewById(R.id.rvOptions);
        rvOptions.setLayoutManager(new GridLayoutManager(this, 2));

        ArrayList<GameOptionModel> options = new ArrayList<>();
        // Bet options offered for Gali Disawar
        options.add(new GameOptionModel("LEFT DIGIT", R.drawable.game_play, false));
        options.add(new GameOptionModel("RIGHT DIGIT", R.drawable.game_play, false));
        // All three options share one icon and the same false flag, so only their labels differ.
        options.add(new GameOptionModel("JODI DIGITS", R.drawable.game_play, false));

        GameOptionAdapter adapter = new GameOptionAdapter(this, options, gameName != null ? gameName : "GALI DISAWAR", "", closeTime, true, false, gameId);
        rvOptions.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        // The rupee symbol is joined directly to the balance here, instead of going through a
        // format string like the market list does.
        tvWalletBalance.setText(getString(R.string.rupee_symbol) + walletManager.getWalletBalance());
    }

}
