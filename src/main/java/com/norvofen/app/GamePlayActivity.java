/*
 * Shows a market's bet options, filtered by where the current time falls relative to the market's
 * open and close times, along with the wallet balance. onCreate reads the game extras with
 * fallbacks and sorts the time into one of three states. It then either shows the closed panel and
 * stops, or shows a status line and fills a two-column grid through GameOptionAdapter. After open
 * time, only options whose requiresOpen is false remain. The balance is drawn in onCreate and
 * again on each onResume, so returning from a bet screen shows the current amount.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GamePlayActivity extends BaseActivity {

    // Market open/close state
    private static final int STATE_BEFORE_OPEN  = 1;
    private static final int STATE_OPEN_PASSED  = 2;
    /**
     * The states are only compared by value; STATE_BEFORE_OPEN is also the result when the times
     * cannot be parsed.
     */
    private static final int STATE_CLOSE_PASSED = 3;

    private WalletManager walletManager;
    private TextView tvWalletBalance;

    // ── build full option list ────────────────────────────────────
    private List<GameOptionModel> buildAllOptions() {
        // A new list is built on every call, so filtering never changes a shared list. The true
        // flags mark options dropped after open: JODI DIGITS, RED BRACKET and the sangam entries
        // go, while SINGLE stays.
        List<GameOptionModel> list = new ArrayList<>();
        // requiresOpen = false → open time ke baad bhi dikhao
        // requiresOpen = true  → sirf open time se pehle dikhao
        list.add(new GameOptionModel("SINGLE",             R.drawable.game_play, false));
        list.add(new GameOptionModel("SINGLE BULK DIGITS", R.drawable.game_play, false));
        list.add(new GameOptionModel("JODI DIGITS",        R.drawable.game_play, true));
        list.add(new GameOptionModel("JODI BULK",          R.drawable.game_play, true));
        list.add(new GameOptionModel("SINGLE PANNA",       R.drawable.game_play, false));
        list.add(new GameOptionModel("SINGLE PANNA BULK",  R.drawable.game_play, false));
        list.add(new GameOptionModel("DOUBLE PANNA",       R.drawable.game_play, false));
        list.add(new GameOptionModel("DOUBLE PANNA BULK",  R.drawable.game_play, false));
        list.add(new GameOptionModel("TRIPLE PANNA",       R.drawable.game_play, false));
        list.add(new GameOptionModel("TRIPLE PANNA BULK",  R.drawable.game_play, false));
        list.add(new GameOptionModel("PANEL GROUP",        R.drawable.game_play, false));
        list.add(new GameOptionModel("RED BRACKET",        R.drawable.game_play, true));
        list.add(new GameOptionModel("SP DP TP",           R.drawable.game_play, false));
        list.add(new GameOptionModel("CHOICE PANNA",       R.drawable.game_play, false));
        list.add(new GameOptionModel("SP MOTOR",           R.drawable.game_play, false));
        list.add(new GameOptionModel("DP MOTOR",           R.drawable.game_play, false));
        list.add(new GameOptionModel("GROUP JODI",         R.drawable.game_play, true));
        list.add(new GameOptionModel("DIGIT PANEL",        R.drawable.game_play, true));
        list.add(new GameOptionModel("ODD EVEN",           R.drawable.game_play, true));
        list.add(new GameOptionModel("TWO DIGIT PANEL",    R.drawable.game_play, true));
        list.add(new GameOptionModel("HALF SANGAM A",      R.drawable.game_play, true));
        list.add(new GameOptionModel("HALF SANGAM B",      R.drawable.game_play, true));
        list.add(new GameOptionModel("FULL SANGAM",        R.drawable.game_play, true));
        return list;
    }

    // ── market state detect karo ──────────────────────────────────
    private int getGameState(String openTime, String closeTime) {
        try {
            // Parses 12-hour strings such as "10:00 AM"; Locale.ENGLISH keeps AM/PM parsing
            // independent of the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date now   = new Date();
            Date od    = sdf.parse(openTime);
            Date cd    = sdf.parse(closeTime);

            // The parsed dates fall on the epoch day, so only their hour and minute are copied
            // onto today's date with seconds zeroed. The milliseconds of each fresh Calendar are
            // left as they are.
            Calendar cal   = Calendar.getInstance();
            Calendar openC = Calendar.getInstance();
            Calendar closeC= Calendar.getInstance();

            openC.setTime(od);
            openC.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    openC.get(Calendar.HOUR_OF_DAY),
                    openC.get(Calendar.MINUTE), 0);

            closeC.setTime(cd);
            closeC.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    closeC.get(Calendar.HOUR_OF_DAY),
                    closeC.get(Calendar.MINUTE), 0);

            // With open 10:00 AM and close 11:00 PM, 9:30 AM gives BEFORE_OPEN, 3:00 PM gives
            // OPEN_PASSED, and from 11:00 PM onward gives CLOSE_PASSED, because reaching the close
            // time counts as passed.
            if (cal.before(openC))  return STATE_BEFORE_OPEN;
            if (!cal.before(closeC)) return STATE_CLOSE_PASSED;
            return STATE_OPEN_PASSED;

        } catch (Exception e) {
            e.printStackTrace();
            // A malformed time string lands here and returns the before-open state, which shows
            // every option.
            return STATE_BEFORE_OPEN;
        }
    }

    private void updateBalanceUI() {
        // Does nothing until onCreate has assigned both fields.
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(
                    getString(R.string.wallet_balance_format,
                            walletManager.getWalletBalance()));
        }
    }

    public void onBackClicked(View v) { finish(); }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_game_play);

        walletManager    = new WalletManager(this);
        tvWalletBalance  = findViewById(R.id.tvWalletBalance);
        updateBalanceUI();

        String gameName  = getIntent().getStringExtra("game_name");
        String openTime  = getIntent().getStringExtra("open_time");
        String closeTime = getIntent().getStringExtra("close_time");
        // -1 when no id was passed; handed unchanged to the adapter.
        int    gameId    = getIntent().getIntExtra("game_id", -1);

        // The defaults keep the title and the time parsing working when the extras are absent.
        if (gameName  == null) gameName  = "GAME";
        if (openTime  == null) openTime  = "10:00 AM";
        if (closeTime == null) closeTime = "11:00 PM";

        TextView tvTitle = findViewById(R.id.tvGameTitle);
        tvTitle.setText(gameName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        int gameState = getGameState(openTime, closeTime);

        TextView      tvStatusInfo    = findViewById(R.id.tvStatusInfo);
        LinearLayout  closedContainer = findViewById(R.id.closedContainer);
        RecyclerView  rvOptions       = findViewById(R.id.rvOptions);

        // ── CASE 1: Market CLOSE ho gaya → closed container dikhao ──
        if (gameState == STATE_CLOSE_PASSED) {
            // Closed market: the grid and status line are hidden, and the return comes before any
            // adapter is set.
            rvOptions.setVisibility(View.GONE);
            tvStatusInfo.setVisibility(View.GONE);
            closedContainer.setVisibility(View.VISIBLE);
            return;
        }

        // ── CASE 2: OPEN ho chuka → sirf Close wale options ──────
        if (gameState == STATE_OPEN_PASSED) {
            tvStatusInfo.setVisibility(View.VISIBLE);
            tvStatusInfo.setText(getString(R.string.err_open_closed_select_close));
            // Red ARGB colour with full alpha for the open-passed warning.
            tvStatusInfo.setTextColor(0xFFE44B4B);
        } else {
            // ── CASE 3: open time abhi nahi hua ───────
            tvStatusInfo.setVisibility(View.VISIBLE);
            // The format's first argument is passed as an empty string; the open and close times
            // fill the other two.
            tvStatusInfo.setText(getString(
                    R.string.market_status_open, "", openTime, closeTime));
            tvStatusInfo.setTextColor(0xFF11C95D);
        }

        // ── options filter karo ───────────────────────────────────
        List<GameOptionModel> allOptions = buildAllOptions();
        List<GameOptionModel> filtered   = new ArrayList<>();

        // Before open, all 23 options are kept. After open, the 10 requiresOpen options are
        // skipped, leaving 13.
        for (GameOptionModel m : allOptions) {
            if (gameState == STATE_OPEN_PASSED) {
                // Open ho gaya — sirf Close wale option
                if (!m.requiresOpen) filtered.add(m);
            } else {
                // Open se pehle — sab dikhao
                filtered.add(m);
            }
        }

        rvOptions.setLayoutManager(new GridLayoutManager(this, 2));
        // Both flags are false here, and the open and close strings used for the state check go on
        // to the adapter as extras.
        rvOptions.setAdapter(
                new GameOptionAdapter(this, filtered, gameName, openTime, closeTime, false, false, gameId));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBalanceUI();
    }
}
