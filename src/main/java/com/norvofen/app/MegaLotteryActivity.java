/*
 * Mega lottery ticket screen: a seven-column number grid managed by LotteryNumberAdapter, a
 * quantity selector and a buy button. The adapter reports each selection change back here, which
 * refreshes the count badge and the selected-numbers tray. Buying checks for a full selection and
 * the locally held wallet balance, asks WalletManager to deduct quantity times ticket price, then
 * adds a ticket card at the top of the list and shows a confirmation dialog. selectedQty and
 * ticketPrice feed both the buy-button label and the purchase cost.
 */
package com.norvofen.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MegaLotteryActivity extends BaseActivity {

    private TextView tvWalletBalance, tvCountBadge, tvSelectedTray;
    private RecyclerView rvNumbers;
    private LotteryNumberAdapter numberAdapter;
    private TextView qty1, qty2, qty5, qty10, btnBuyTicket;
    private LinearLayout containerTickets;

    /**
     * Quantity chosen with the qty buttons; it stays 1 until another button is tapped.
     */
    private int selectedQty = 1;
    private WalletManager walletManager;
    /**
     * Price of one ticket; the total cost is selectedQty times this value.
     */
    private int ticketPrice = 50;

    private void updateWalletDisplay() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }

    /**
     * Resets all four quantity buttons to the unselected style and then highlights tvView, so only
     * the tapped one looks selected. The buy label shows the new total; for example, qty 5 gives 5
     * × 50 = 250.
     */
    private void selectQty(int qty, TextView tvView) {
        selectedQty = qty;

        TextView[] btns = {qty1, qty2, qty5, qty10};
        for (TextView btn : btns) {
            if (btn != null) {
                btn.setBackgroundResource(R.drawable.btn_quick_amount_bg);
                btn.setTextColor(Color.parseColor("#15bd6a"));
            }
        }
        if (tvView != null) {
            tvView.setBackgroundResource(R.drawable.green_btn);
            tvView.setTextColor(Color.WHITE);
        }

        int cost = selectedQty * ticketPrice;
        btnBuyTicket.setText("CONFIRM & BUY TICKET (₹" + cost + ")");
    }

    private void buyTicket() {
        List<Integer> selected = numberAdapter.getSortedSelectedList();
        // Fewer than LotteryNumberAdapter.MAX_SELECTED numbers stops the purchase before any
        // balance check or deduction.
        if (selected.size() < LotteryNumberAdapter.MAX_SELECTED) {
            Toast.makeText(this, "Please select 13 lucky numbers (Selected: " + selected.size() + "/13)!", Toast.LENGTH_SHORT).show();
            return;
        }

        int totalCost = selectedQty * ticketPrice;

        // The balance check uses the value walletManager holds locally. deductBalanceServer is
        // called with a null last argument, and the display is refreshed straight after that call.
        if (walletManager.getWalletBalance() >= totalCost) {
            walletManager.deductBalanceServer(this, totalCost, "MEGA LOTTERY", null);
            updateWalletDisplay();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < selected.size(); i++) {
                // Zero-pads each number to two digits and joins them with a comma and a space; for
                // example, [3, 7, 21] gives "03, 07, 21".
                sb.append(String.format("%02d", selected.get(i)));
                if (i < selected.size() - 1) sb.append(", ");
            }
            String numText = sb.toString();

            addTicketCard(numText, selectedQty, totalCost);

            new AlertDialog.Builder(this)
                    .setTitle("TICKET PURCHASED!")
                    .setMessage("Congratulations! You purchased " + selectedQty + "x Mega Bumper Ticket!\nNumbers: [" + numText + "]\nDraw at 8:00 PM Today. Best of luck!")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            Toast.makeText(this, "Insufficient balance! Please add funds.", Toast.LENGTH_SHORT).show();
        }
    }

    private void addTicketCard(String numbers, int qty, int cost) {
        // nextInt(900000) returns 0 to 899999, so adding 100000 always gives a six-digit number
        // from 100000 to 999999, generated on the device.
        String ticketId = "LOTTO-" + (new Random().nextInt(900000) + 100000);
        String time = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());

        // Inflated with the container as parent only for its layout params, not attached. addView
        // at index 0 then puts the newest ticket first.
        View cardView = LayoutInflater.from(this).inflate(R.layout.item_lottery_ticket_card, containerTickets, false);

        TextView tvId = cardView.findViewById(R.id.tvTicketId);
        TextView tvNum = cardView.findViewById(R.id.tvTicketNumber);
        TextView tvDet = cardView.findViewById(R.id.tvTicketDetails);

        tvId.setText("TICKET #" + ticketId);
        tvNum.setText("NUMBERS: " + numbers);
        tvDet.setText("Qty: " + qty + "x | Cost: ₹" + cost + " | " + time + " | ACTIVE");

        containerTickets.addView(cardView, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mega_lottery);

        walletManager = new WalletManager(this);

        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvCountBadge = findViewById(R.id.tvCountBadge);
        tvSelectedTray = findViewById(R.id.tvSelectedTray);
        rvNumbers = findViewById(R.id.rvNumbers);
        rvNumbers.setLayoutManager(new GridLayoutManager(this, 7));

        // Init adapter with the selection callback
        numberAdapter = new LotteryNumberAdapter(new LotteryNumberAdapter.OnNumberSelectListener() {
            @Override
            public void onSelectionChanged(int selectedCount, List<Integer> sortedList) {
                tvCountBadge.setText(selectedCount + " / 13 Selected");
                if (selectedCount == 0) {
                    tvSelectedTray.setText("Tap numbers below or press Auto Pick 13");
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < sortedList.size(); i++) {
                        sb.append(String.format("%02d", sortedList.get(i)));
                        if (i < sortedList.size() - 1) sb.append(", ");
                    }
                    tvSelectedTray.setText("Selected (" + selectedCount + "/13):\n" + sb.toString());
                }
            }
        });
        rvNumbers.setAdapter(numberAdapter);

        qty1 = findViewById(R.id.qty1);
        qty2 = findViewById(R.id.qty2);
        qty5 = findViewById(R.id.qty5);
        qty10 = findViewById(R.id.qty10);
        btnBuyTicket = findViewById(R.id.btnBuyTicket);
        containerTickets = findViewById(R.id.containerTickets);

        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        findViewById(R.id.btnAutoPick).setOnClickListener(v -> numberAdapter.autoPick13());
        findViewById(R.id.btnClear).setOnClickListener(v -> numberAdapter.clearAll());

        qty1.setOnClickListener(v -> selectQty(1, qty1));
        qty2.setOnClickListener(v -> selectQty(2, qty2));
        qty5.setOnClickListener(v -> selectQty(5, qty5));
        qty10.setOnClickListener(v -> selectQty(10, qty10));
        // This initial call styles qty1 as selected and sets the buy label to the one-ticket cost,
        // since only selectQty sets that label's text.
        selectQty(1, qty1);

        btnBuyTicket.setOnClickListener(v -> buyTicket());

        updateWalletDisplay();
    }
}
