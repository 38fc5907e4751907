package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Withdrawal screen. It loads the withdraw limits, checks the amount against them and the wallet
 * balance, makes sure payout bank details are saved, then posts the withdrawal request.
 */
public class WithdrawFundActivity extends BaseActivity {

    private EditText etAmount;
    private TextView tvWalletBalance, tvWithdrawLimits;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    /**
     * These are the default withdraw limits. They stay in force until fetchWithdrawLimits
     * succeeds and replaces them with the server's min_withdraw and max_withdraw.
     */
    private int minAmount = 500;
    private int maxAmount = 50000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_fund);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        etAmount = findViewById(R.id.etAmount);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvWithdrawLimits = findViewById(R.id.tvWithdrawLimits);

        updateBalanceUI();
        updateLimitsUI();

        // Fetch dynamic withdraw limits
        fetchWithdrawLimits();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onSubmitClick(v);
            }
        });
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    private void updateLimitsUI() {
        if (tvWithdrawLimits != null) {
            tvWithdrawLimits.setText(getString(R.string.withdraw_limits_format, minAmount, maxAmount));
        }
    }

    /**
     * Every response of this request goes to onWithdrawLimitsResponse, whatever the kind
     * given to WithdrawLimitsAndErrorListener; its errors go to ResultDispatcher's default branch.
     */
    private void fetchWithdrawLimits() {
        String url = "https://payments.example/api/get_withdraw_info.php";
        ApiQueue.of(this).add(new StringRequest(Request.Method.GET, url, new WithdrawLimitsAndErrorListener(this, 2), new ResultDispatcher(5)));
    }

    /**
     * Either "status" or "success" counts as the success flag. A missing "data" object throws and
     * is caught, which leaves both limits unchanged. A missing key inside "data" falls back to 500
     * or 50000.
     */
    public void onWithdrawLimitsResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean success = jsonObject.optBoolean("status") || jsonObject.optBoolean("success");
            if (success) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                minAmount = dataObj.optInt("min_withdraw", 500);
                maxAmount = dataObj.optInt("max_withdraw", 50000);
                updateLimitsUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onWithdrawLimitsError(VolleyError error) {
        // On failure the default limits are kept
    }

    /**
     * The amount is checked against whatever limits hold at click time and against the cached
     * wallet balance. Only then are the bank details checked.
     */
    public void onSubmitClick(View view) {
        String amountStr = BidUiHelpers.UiStringHelpers.getTrimmedText(etAmount);

        if (amountStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_enter_amount), Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }

        try {
            // Text that is not a number, or is beyond int range, goes to the
            // NumberFormatException branch.
            int amount = Integer.parseInt(amountStr);

            // Both bounds are inclusive.
            if (amount < minAmount) {
                Toast.makeText(this, getString(R.string.err_min_withdraw, minAmount), Toast.LENGTH_SHORT).show();
                return;
            }

            if (amount > maxAmount) {
                Toast.makeText(this, getString(R.string.err_max_withdraw, maxAmount), Toast.LENGTH_SHORT).show();
                return;
            }

            if (amount > walletManager.getWalletBalance()) {
                Toast.makeText(this, getString(R.string.insufficient_balance), Toast.LENGTH_SHORT).show();
                return;
            }

            checkBankDetailsAndSubmit(amount);

        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.err_invalid_amount), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the saved payout details, the same request BankDetailsActivity makes on open. The
     * withdrawal is submitted only when some are saved.
     */
    private void checkBankDetailsAndSubmit(int amount) {
        String url = "https://api.example/api/get_user_details.php?mobile="
                + sessionManager.getMobile();

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new WithdrawResponseListener(this, amount, 0),
                new WithdrawLimitsAndErrorListener(this, 0)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        ApiQueue.of(this).add(request);
    }

    /**
     * Bank details count as saved when the account number or a UPI field is non-empty, the
     * same either-or rule BankDetailsActivity validates. Without them the user is sent to that
     * screen.
     */
    public void onBankDetailsResponse(int amount, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optBoolean("status", false) && !json.optBoolean("success", false)) {
                Toast.makeText(this, json.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject data = json.optJSONObject("data");
            boolean hasBankDetails = data != null
                    && (!data.optString("account_number").isEmpty()
                    || !data.optString("upi_id").isEmpty()
                    || !data.optString("upi_number").isEmpty());

            if (!hasBankDetails) {
                Toast.makeText(this, R.string.err_add_bank_details_first, Toast.LENGTH_LONG).show();
                startActivity(new Intent(WithdrawFundActivity.this, BankDetailsActivity.class));
                return;
            }

            submitWithdrawalToServer(amount);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    public void onBankDetailsError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    private void submitWithdrawalToServer(int amount) {
        String url = "https://payments.example/api/withdraw_request.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new WithdrawResponseListener(this, amount, 1),
                new WithdrawLimitsAndErrorListener(this, 1)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", sessionManager.getMobile());
                params.put("amount", String.valueOf(amount));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        ApiQueue.of(this).add(request);
    }

    /**
     * On success the server's data.wallet_balance becomes the local balance; without it the
     * amount is subtracted locally. The screen closes only on success.
     */
    public void onWithdrawalResponse(int amount, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                if (data != null && data.has("wallet_balance")) {
                    walletManager.setBalance(data.optInt("wallet_balance", walletManager.getWalletBalance() - amount));
                } else {
                    walletManager.withdrawFunds(amount);
                }
                updateBalanceUI();
                Toast.makeText(this, R.string.msg_withdraw_submitted, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, json.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    public void onWithdrawalError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
