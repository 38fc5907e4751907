/*
 * Shows the amount to pay and lets the user pick manual or automatic payment, starting the
 * matching activity with the same value as its "amount" extra. Back simply finishes.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentSelectionActivity extends BaseActivity {

    private int amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_selection);

        // A missing extra gives 0, which is shown and forwarded like any other amount.
        amount = getIntent().getIntExtra("amount", 0);

        TextView tvAmount = findViewById(R.id.tvAmount);
        tvAmount.setText(getString(R.string.amount_to_pay_format, String.valueOf(amount)));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.cardManualPayment).setOnClickListener(v -> {
            Intent i = new Intent(this, ManualPaymentActivity.class);
            i.putExtra("amount", amount);
            startActivity(i);
        });

        findViewById(R.id.cardAutoPayment).setOnClickListener(v -> {
            Intent i = new Intent(this, AutoPaymentActivity.class);
            i.putExtra("amount", amount);
            startActivity(i);
        });
    }
}
