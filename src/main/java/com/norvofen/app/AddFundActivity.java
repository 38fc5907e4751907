/*
 * Lets the user choose a deposit amount, checks it against a minimum and maximum, and passes it on
 * as an int extra to PaymentSelectionActivity. onCreate binds the views and shows the session
 * name, mobile and wallet balance. It then starts an asynchronous fetch that may replace the
 * default limits of 300 and 100000. onProceedClick reads MIN_AMOUNT and MAX_AMOUNT when Proceed is
 * tapped. A tap before the limits reply arrives, or after that request fails, is therefore checked
 * against the defaults.
 */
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

import java.util.Locale;

import org.json.JSONObject;

public class AddFundActivity extends BaseActivity {

    private EditText etAmount;
    private TextView tvUserName, tvUserPhone;
    private TextView tvAvailableBalance;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    /**
     * These limits are not constant: onPaymentInfoResponse overwrites both on a successful reply,
     * and onProceedClick reads whatever values they hold at tap time.
     */
    private int MIN_AMOUNT = 300;
    private int MAX_AMOUNT = 100000;

    private void fetchPaymentInfo() {
        String url = "https://payments.example/api/get_payment_info.php";
        // This is a plain GET with no params or headers; the reply goes to the listener objects
        // passed here rather than being handled inline.
        ApiQueue.of(this).add(new StringRequest(Request.Method.GET, url, new AppCallbackListener(0, this), new BidUtils.IdResponseListener(18)));
    }


    public void onPaymentInfoResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Either flag counts as success, so {"status":true} and {"success":true} are both
            // accepted; with neither flag, both limits stay as they were.
            boolean success = jsonObject.optBoolean("status") || jsonObject.optBoolean("success");
            if (success) {
                JSONObject dataObj = jsonObject.getJSONObject("data");
                // A missing "data" object throws before this line, and the catch keeps both
                // limits. A missing key inside it falls back on its own, so {"min_deposit":500}
                // gives limits 500 and 100000.
                MIN_AMOUNT = dataObj.optInt("min_deposit", 300);
                MAX_AMOUNT = dataObj.optInt("max_deposit", 100000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPaymentInfoError(VolleyError error) {
        // On failure the default limits are kept
    }

    public void onProceedClick(View view) {
        String amountStr = BidUtils.UiStringHelpers.getTrimmedText(etAmount);

        if (amountStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.err_enter_amount), Toast.LENGTH_SHORT).show();
            // The field gets focus back so the user can type straight away.
            etAmount.requestFocus();
            return;
        }

        try {
            // Non-numeric text such as "12a", or a number past the int range such as "3000000000",
            // throws NumberFormatException and reaches the invalid-amount toast below.
            int amount = Integer.parseInt(amountStr);

            // Both bounds are inclusive: with the default limits, 300 and 100000 pass while 299
            // and 100001 are refused.
            if (amount < MIN_AMOUNT) {
                Toast.makeText(this, getString(R.string.err_min_amount, MIN_AMOUNT), Toast.LENGTH_SHORT).show();
                return;
            }

            if (amount > MAX_AMOUNT) {
                Toast.makeText(this, getString(R.string.err_max_amount, MAX_AMOUNT), Toast.LENGTH_SHORT).show();
                return;
            }

            // Proceed to the payment selection screen (auto or manual payment)
            Intent intent = new Intent(AddFundActivity.this, PaymentSelectionActivity.class);
            // PaymentSelectionActivity reads this extra as an int under the same key, defaulting to 0.
            intent.putExtra("amount", amount);
            startActivity(intent);

        } catch (NumberFormatException e) {
            Toast.makeText(this, getString(R.string.err_invalid_amount), Toast.LENGTH_SHORT).show();
        }
    }

    private void setAmount(String amount) {
        etAmount.setText(amount);
        // Puts the cursor after the new text so further typing appends to it.
        etAmount.setSelection(etAmount.getText().length());
    }

    private void updateBalanceUI() {
        // Balance 1500 shows as "₹1500.00"; the paise are always printed as .00 because the
        // balance is an int.
        if (tvAvailableBalance != null && walletManager != null) {
            int currentBalance = walletManager.getWalletBalance();
            tvAvailableBalance.setText(String.format(Locale.getDefault(), "₹%d.00", currentBalance));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);

        // This is created before updateBalanceUI runs; otherwise that method's null check would
        // skip showing the balance.
        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        etAmount = findViewById(R.id.etAmount);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserPhone = findViewById(R.id.tvUserPhone);
        tvAvailableBalance = findViewById(R.id.tvAvailableBalance);

        // Set user info from session
        tvUserName.setText(sessionManager.getName());
        tvUserPhone.setText(sessionManager.getMobile());
        
        // Setup Wallet Balance
        updateBalanceUI();
        
        // Fetch dynamic payment limits
        fetchPaymentInfo();

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        // Quick amount buttons
        findViewById(R.id.btn100).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Quick buttons only fill the field; the value is still checked against the
                // current limits when Proceed is tapped.
                setAmount("300");
            }
        });
        findViewById(R.id.btn500).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setAmount("500");
            }
        });
        findViewById(R.id.btn1000).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setAmount("1000");
            }
        });
        findViewById(R.id.btn2000).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setAmount("2000");
            }
        });

        // Proceed button
        findViewById(R.id.btnProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onProceedClick(v);
            }
        });
    }
}
