package com.norvofen.app;

/**
 * The lottery history screen with the casino mini-games' wallet records instead: coin flip, dice
 * roll, spin wheel, scratch card and lucky mines, with their WIN, BONUS and PENALTY records.
 */
public class LuckyGamesHistoryActivity extends LotteryHistoryActivity {

    /** Descriptions WalletManager records for the mini-games; the variants start with these. */
    private static final String[] GAMES = {"COIN FLIP", "DICE ROLL", "SPIN WHEEL", "SCRATCH CARD", "LUCKY MINES"};

    @Override
    int getTitleRes() {
        return R.string.lucky_games_history_title;
    }

    @Override
    boolean isShown(String description) {
        for (String game : GAMES) {
            if (description.startsWith(game)) return true;
        }
        return false;
    }
}
