/*
 * Wraps one private SharedPreferences file, so every instance reads and writes the same values.
 * Writes use apply(), which updates the in-memory values at once and saves to disk in the
 * background.
 */
package com.norvofen.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the logged-in user, the API token, the wallet balance and the chosen language in
 * SharedPreferences. Getters return "" for a value that was never stored.
 */
public class SessionManager {

    /**
     * This name and the wallet key are package-visible, so other classes in the package can reach
     * the same entries.
     */
    static final String PREF_NAME = "user_session";
    static final String KEY_WALLET_BALANCE = "wallet_balance";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes all seven values in one edit; keys not listed here, such as the language, keep their
     * stored values.
     */
    public void createLoginSession(String username, String mobile, String apiToken, int userId, String name, int walletBalance) {
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USERNAME, username)
                .putString(KEY_MOBILE, mobile)
                .putString(KEY_API_TOKEN, apiToken)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_NAME, name)
                .putInt(KEY_WALLET_BALANCE, walletBalance)
                .apply();
    }

    /**
     * Clears the user and the wallet; the chosen language stays.
     */
    public void logout() {
        // The language is read before clear(), because clear() in the edit is applied before the
        // put regardless of call order, so the put survives.
        String language = getLanguage();
        prefs.edit().clear().putString(KEY_LANGUAGE, language).apply();
    }

    public boolean isLoggedIn() {
        // Returns false when the flag was never stored, as after logout, since clear() removes it.
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getMobile() {
        return prefs.getString(KEY_MOBILE, "");
    }

    public String getApiToken() {
        return prefs.getString(KEY_API_TOKEN, "");
    }

    public String getName() {
        return prefs.getString(KEY_NAME, "");
    }

    public String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, "");
    }

    public void setLanguage(String language) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply();
    }
}
