package com.norvofen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The wallet balance cached on the device, in the same preferences the login session writes it
 * to, and the calls that record debits and credits with the server.
 */
public class WalletManager {

    private static final String TAG = "WalletManager";

    /** Told the balance the server reports back. */
    public interface OnBalanceListener {
        void onBalance(int balance);
    }

    private final SharedPreferences prefs;

    public WalletManager(Context context) {
        prefs = context.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE);
    }

    public int getWalletBalance() {
        return prefs.getInt(SessionManager.KEY_WALLET_BALANCE, 0);
    }

    public void setBalance(int balance) {
        prefs.edit().putInt(SessionManager.KEY_WALLET_BALANCE, balance).apply();
    }

    public void setWalletBalance(int balance) {
        setBalance(balance);
    }

    public void withdrawFunds(int amount) {
        setBalance(getWalletBalance() - amount);
    }

    /**
     * Takes amount off the local balance at once, then records the debit with the server; if the
     * server refuses it, the local balance is read back from the server.
     */
    public void deductBalanceServer(Context context, int amount, String description, OnBalanceListener listener) {
        setBalance(getWalletBalance() - amount);
        recordTransaction(context, amount, "debit", description, listener);
    }

    /**
     * Adds amount to the local balance at once, then records the credit with the server.
     */
    public void addBalanceServer(Context context, int amount, String description, OnBalanceListener listener) {
        setBalance(getWalletBalance() + amount);
        recordTransaction(context, amount, "credit", description, listener);
    }

    private void recordTransaction(Context context, int amount, String type, String description, OnBalanceListener listener) {
        SessionManager session = new SessionManager(context);
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/api/add_transaction.php",
                response -> {
                    if (listener != null) listener.onBalance(getWalletBalance());
                },
                error -> {
                    // The server did not take the change, so the balance is read back from it
                    Log.e(TAG, "Transaction not recorded: " + ApiError.message(error, String.valueOf(error)));
                    fetchAndUpdateBalance(context, session, listener);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + session.getApiToken());
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", session.getMobile());
                params.put("amount", String.valueOf(amount));
                params.put("type", type);
                params.put("description", description);
                return params;
            }
        };
        ApiQueue.of(context).add(req);
    }

    /**
     * Replaces the local balance with the one the server holds.
     */
    public void fetchAndUpdateBalance(Context context, SessionManager session, OnBalanceListener listener) {
        String url = "https://api.example/api/get_user_details.php?mobile=" + session.getMobile();
        AppJsonObjectRequest req = new AppJsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null || !data.has("wallet_balance")) return;
                    setBalance(data.optInt("wallet_balance", getWalletBalance()));
                    if (listener != null) listener.onBalance(getWalletBalance());
                },
                new ResultDispatcher(4)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(context);
            }
        };
        ApiQueue.of(context).add(req);
    }

    public static void onBalanceError(VolleyError error) {
        Log.e(TAG, "Balance not fetched: " + error);
    }
}
