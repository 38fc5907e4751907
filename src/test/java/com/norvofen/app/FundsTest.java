/*
 * Robolectric tests of the wallet screens: the FundsActivity hub and its bottom bar, adding money
 * through PaymentSelectionActivity to the auto (QR, countdown, polling) and manual (UPI id, UTR)
 * flows, deposit and withdrawal history, bank details, and the input checks. Each test logs a user
 * in with a starting balance through StandIn.loggedIn, drives an activity, and checks toasts,
 * started intents and the user's JSON from StandIn.state. StandIn.admin approves or rejects
 * deposits or makes the next call to an endpoint fail, while post sends forms straight to the app
 * endpoints. The refused and bankRefused helpers cover the cases that must be stopped before any
 * request.
 */
package com.norvofen.app;

import static android.os.Looper.getMainLooper;
import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Funds: the hub, deposits (auto and manual), deposit history, bank details, withdrawals and their history. */
@RunWith(RobolectricTestRunner.class)
public class FundsTest {

    /**
     * Runs once before any test in the class, because every test logs in through StandIn.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Clicks the view and returns the class name of the activity that the click started; used for
     * each card and bottom-bar item of the hub.
     */
    private static String started(Activity a, int clicked) throws Exception {
        StandIn.click(a, clicked);
        return StandIn.nextStarted(a).getComponent().getClassName();
    }

    /** Types into field, taps button, and expects this toast at once and no screen started. */
    private static void refused(Activity a, int field, int button, String typed, String toast) {
        StandIn.type(a, field, typed);
        // Clears earlier toasts, so a click that shows none reads as null and not as an older
        // message.
        ShadowToast.reset();
        StandIn.click(a, button);
        // The typed text is the assertion message, so a failing case names its input.
        assertEquals(typed, toast, ShadowToast.getTextOfLatestToast());
        // No started activity shows the input was stopped before any screen opened.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Runs the main looper's clock a second at a time (polls, countdown) until cond holds. */
    private static void advanceUntil(BooleanSupplier cond) throws InterruptedException {
        // At most 60 rounds. Each round moves the looper's clock one second and then sleeps 250 ms
        // of real time, so requests to StandIn can finish. If cond still fails after 60 rounds,
        // the assert below fails.
        for (int i = 0; i < 60 && !cond.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(250);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** POSTs a form to an app endpoint of the stand-in, as the user's other device would. */
    private static void post(String name, String... kv) throws Exception {
        StandIn.call("https://payments.example/api/" + name + ".php", kv);
    }

    /** The history rows once count have arrived: {status, amount, type, background resource} each. */
    private static String[][] rows(Activity a, int list, int count) throws Exception {
        String[][] rows = new String[count][];
        for (int i = 0; i < count; i++) {
            View row = StandIn.row(a, list, count, i);
            TextView status = row.findViewById(R.id.tvStatus);
            // The fourth entry is the resource name the status background was created from, such
            // as status_pending_bg, read through the drawable's shadow.
            rows[i] = new String[]{status.getText().toString(), text(row, R.id.tvAmount), text(row, R.id.tvType),
                    a.getResources().getResourceEntryName(shadowOf(status.getBackground()).getCreatedFromResId())};
        }
        return rows;
    }

    private static JSONObject latest(String mobile, String list) throws Exception {
        // Returns entry 0 of the named array, such as "deposits" or "withdrawals", in the user's
        // StandIn state.
        return StandIn.state(mobile).getJSONArray(list).getJSONObject(0);
    }

    // ---------------------------------------------------------------- the hub

    @Test
    public void hubFromHomeShowsBalanceAndOpensEachScreen() throws Exception {
        // The hub shows 750 as "₹750" with no decimals, while AddFundActivity shows "₹450.00"
        // below.
        StandIn.loggedIn(750);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        StandIn.click(home, R.id.funds);
        Intent open = StandIn.nextStarted(home);
        assertEquals(FundsActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent that Home started, so any extras Home put on it reach the hub.
        FundsActivity funds = Robolectric.buildActivity(FundsActivity.class, open).setup().get();
        assertEquals("₹750", text(funds, R.id.tvWalletBalance));

        // Each started call takes the next started intent, so one click maps to exactly one screen
        // in this list.
        assertEquals(AddFundActivity.class.getName(), started(funds, R.id.cardAddFund));
        assertEquals(WithdrawFundActivity.class.getName(), started(funds, R.id.cardWithdrawFund));
        assertEquals(BankDetailsActivity.class.getName(), started(funds, R.id.cardBankDetails));
        assertEquals(DepositHistoryActivity.class.getName(), started(funds, R.id.cardDepositHistory));
        assertEquals(WithdrawHistoryActivity.class.getName(), started(funds, R.id.cardWithdrawHistory));
        assertEquals(MyBidsActivity.class.getName(), started(funds, R.id.my_bids));
        assertEquals(Casino.class.getName(), started(funds, R.id.nav_casino));
        assertEquals(ChatsActivity.class.getName(), started(funds, R.id.chats));
        // Tapping the current tab starts nothing and only shows a toast.
        StandIn.click(funds, R.id.funds);
        assertEquals("You are already on Funds", ShadowToast.getTextOfLatestToast());

        View nav = funds.findViewById(R.id.bottomNavContainer);
        // Applies a system-bar inset of 48 px at the bottom to the nav container.
        ViewCompat.dispatchApplyWindowInsets(nav, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48)).build());
        // The expected margin is the inset plus one dp, cut to whole pixels; at density 1.0 that
        // is 48 + 1 = 49.
        int gap = (int) funds.getResources().getDisplayMetrics().density;
        assertEquals(48 + gap, ((RelativeLayout.LayoutParams) nav.getLayoutParams()).bottomMargin);

        // The home tab starts Home and finishes the hub.
        assertEquals(Home.class.getName(), started(funds, R.id.home));
        assertTrue(funds.isFinishing());
    }

    // ---------------------------------------------------------------- deposits

    @Test
    public void addFundGoesToPaymentChoiceWithTheAmount() throws Exception {
        // loggedIn returns the user's mobile, which the add screen shows as the phone number.
        String mobile = StandIn.loggedIn(450);
        AddFundActivity add = StandIn.start(AddFundActivity.class, null);
        assertEquals("₹450.00", text(add, R.id.tvAvailableBalance));
        assertEquals(mobile, text(add, R.id.tvUserPhone));
        // The 500 preset fills the amount, and Proceed passes it as the int extra "amount".
        StandIn.click(add, R.id.btn500);
        StandIn.click(add, R.id.btnProceed);
        Intent choice = StandIn.nextStarted(add);
        assertEquals(PaymentSelectionActivity.class.getName(), choice.getComponent().getClassName());
        assertEquals(500, choice.getIntExtra("amount", 0));

        // Built from the intent, so the amount extra reaches the screen.
        PaymentSelectionActivity pay = Robolectric.buildActivity(PaymentSelectionActivity.class, choice).setup().get();
        assertEquals("Amount to pay: ₹500", text(pay, R.id.tvAmount));
        StandIn.click(pay, R.id.cardAutoPayment);
        Intent auto = StandIn.nextStarted(pay);
        assertEquals(AutoPaymentActivity.class.getName(), auto.getComponent().getClassName());
        assertEquals(500, auto.getIntExtra("amount", 0));
        // Both cards work on the same screen, and each click starts its own intent that carries
        // the amount.
        StandIn.click(pay, R.id.cardManualPayment);
        Intent manual = StandIn.nextStarted(pay);
        assertEquals(ManualPaymentActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(500, manual.getIntExtra("amount", 0));
    }

    /**
     * Starts the auto screen with the amount and waits until the QR has been drawn as a bitmap 800
     * px wide.
     */
    private static AutoPaymentActivity autoOrder(int amount) throws Exception {
        AutoPaymentActivity auto = StandIn.start(AutoPaymentActivity.class, new Intent().putExtra("amount", amount));
        ImageView qr = auto.findViewById(R.id.ivQrCode);
        StandIn.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(800, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        return auto;
    }

    @Test
    public void autoOrderWithQrIsCreditedWhenApproved() throws Exception {
        String mobile = StandIn.loggedIn(100);
        AutoPaymentActivity auto = autoOrder(500);
        // Creating the QR has already stored an AUTO order for the full amount.
        JSONObject order = latest(mobile, "deposits");
        assertEquals("AUTO", order.getString("method"));
        assertEquals(500, order.getInt("amount"));

        // Moves the fake clock 3 s so the countdown ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        String timer = text(auto, R.id.tvTimer); // Robolectric's clock may have run a tick past the 3 s
        // From 10:00, 3 s leave 09:57; the pattern accepts 09:50 to 09:57.
        assertTrue(timer, timer.matches("Time Remaining: 09:5[0-7]"));

        // Approval is keyed by order_id; advanceUntil then moves the clock so the screen's polling
        // can see it.
        StandIn.admin("deposit", "order_id", order.getString("order_id"), "action", "approve");
        advanceUntil(auto::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auto).getResultCode());
        assertEquals("₹500 added to wallet successfully!", ShadowToast.getTextOfLatestToast());
        // The local wallet and the stored balance both reach 100 + 500 = 600.
        StandIn.waitFor(() -> new WalletManager(auto).getWalletBalance() == 600);
        assertEquals(600, StandIn.state(mobile).getInt("wallet_balance"));

        // A screen left before its order comes back starts no timer and no polling
        AutoPaymentActivity left = Robolectric.buildActivity(AutoPaymentActivity.class,
                new Intent().putExtra("amount", 300)).create().destroy().get();
        // Two real seconds give any reply to the destroyed screen's request time to arrive before
        // the clock moves; the status text must still be the initial one and the timer empty.
        Thread.sleep(2000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Generating Secure Payment QR...", text(left, R.id.tvStatusMessage));
        assertEquals("", text(left, R.id.tvTimer));
    }

    @Test
    public void autoOrderWithUtrSaysSoWhenRejected() throws Exception {
        String mobile = StandIn.loggedIn(0);
        AutoPaymentActivity auto = autoOrder(700);
        // Only the next submit_deposit call fails, so the second try below goes through.
        StandIn.admin("fail_next", "endpoint", "submit_deposit");
        StandIn.click(auto, R.id.btnCompletePayment);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(failed).getView()).setText("123456789012");
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the failed submit the screen goes back to waiting and shows no success toast.
        StandIn.waitFor(() -> text(auto, R.id.tvStatusMessage).equals("Waiting for payment..."));
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Deposit request submitted"));

        StandIn.click(auto, R.id.btnCompletePayment);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("123456789012");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A different latest dialog is taken as the reply to the second submit.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        JSONObject order = latest(mobile, "deposits");
        assertEquals("123456789012", order.getString("utr"));

        // Rejecting an order only changes the screen through polling, so the clock is advanced
        // until the status text changes.
        StandIn.admin("deposit", "order_id", order.getString("order_id"), "action", "reject");
        advanceUntil(() -> text(auto, R.id.tvStatusMessage).equals("Payment was rejected by Admin"));
        assertEquals("Deposit request was rejected by Admin", ShadowToast.getTextOfLatestToast());
        // Unlike approval, rejection leaves the screen open and the balance at 0.
        assertFalse(auto.isFinishing());
        assertEquals(0, StandIn.state(mobile).getInt("wallet_balance"));
    }

    @Test
    public void manualDepositIsRecordedPending() throws Exception {
        String mobile = StandIn.loggedIn(0);
        ManualPaymentActivity manual = StandIn.start(ManualPaymentActivity.class, new Intent().putExtra("amount", 800));
        // The UPI id is loaded from StandIn, so the test waits for it before copying.
        StandIn.waitFor(() -> text(manual, R.id.tvUpiId).equals("norvofen@upi"));
        assertEquals("Pay with any UPI app, then enter the UTR number.", text(manual, R.id.tvInstructions));
        StandIn.click(manual, R.id.ivCopyUpi);
        ClipboardManager clip = (ClipboardManager) manual.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("norvofen@upi", clip.getPrimaryClip().getItemAt(0).getText().toString());
        ImageView qr = manual.findViewById(R.id.ivQrCode);
        StandIn.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable // the stand-in's QR, not the placeholder
                && shadowOf(qr.getDrawable()).getCreatedFromResId() != R.drawable.mira_logo);
        StandIn.click(manual, R.id.btnDownloadQr);
        assertEquals("QR code saved to gallery", ShadowToast.getTextOfLatestToast());

        // A UTR built from the mobile differs for each logged-in user.
        String utr = "U" + mobile;
        StandIn.type(manual, R.id.etTransactionId, utr);
        StandIn.click(manual, R.id.btnSubmit);
        // A successful submit finishes the screen, which the test waits for before reading the
        // stored deposit.
        StandIn.waitFor(manual::isFinishing);
        assertEquals("Deposit request submitted. Please wait for approval.", ShadowToast.getTextOfLatestToast());
        JSONObject d = latest(mobile, "deposits");
        assertEquals("MANUAL", d.getString("method"));
        assertEquals("PENDING", d.getString("status"));
        assertEquals(800, d.getInt("amount"));
        assertEquals(utr, d.getString("utr"));
    }

    @Test
    public void depositHistoryShowsEachStatusInItsColour() throws Exception {
        String mobile = StandIn.loggedIn(0);
        // Posts deposits of 100, 200 and 300, each with the order id "n" + mobile, which the admin
        // calls below use.
        for (String n : new String[]{"1", "2", "3"}) {
            post("add_fund", "mobile", mobile, "amount", n + "00", "utr", n + mobile, "txn_id", n + mobile, "type", "manual");
        }
        StandIn.admin("deposit", "order_id", "1" + mobile, "action", "approve");
        StandIn.admin("deposit", "order_id", "2" + mobile, "action", "reject");
        DepositHistoryActivity history = StandIn.start(DepositHistoryActivity.class, null);
        // Newest first: 300 stays PENDING, 200 is REJECTED and 100 shows SUCCESS. Each status has
        // its own background: pending, failed and success.
        String[][] rows = rows(history, R.id.rvDepositHistory, 3);
        assertEquals("[PENDING, ₹300, MANUAL, status_pending_bg]", java.util.Arrays.toString(rows[0]));
        assertEquals("[REJECTED, ₹200, MANUAL, status_failed_bg]", java.util.Arrays.toString(rows[1]));
        assertEquals("[SUCCESS, ₹100, MANUAL, status_success_bg]", java.util.Arrays.toString(rows[2]));
    }

    // ---------------------------------------------------------------- bank details, withdrawals

    @Test
    public void bankDetailsAreSavedAndLoadedBack() throws Exception {
        String mobile = StandIn.loggedIn(0);
        BankDetailsActivity bank = StandIn.start(BankDetailsActivity.class, null);
        StandIn.type(bank, R.id.etAccountHolderName, "Test User");
        StandIn.type(bank, R.id.etBankName, "State Bank");
        StandIn.type(bank, R.id.etAccountNumber, "123456789012");
        StandIn.type(bank, R.id.etConfirmAccountNumber, "123456789012");
        // Typed in lower case; the stored value and the reloaded field are upper case.
        StandIn.type(bank, R.id.etIfscCode, "sbin0001234");
        StandIn.type(bank, R.id.etUpiId, "test.user@okbank");
        StandIn.type(bank, R.id.etUpiNumber, "9876543210");
        StandIn.click(bank, R.id.btnSave);
        StandIn.waitFor(bank::isFinishing);
        assertEquals("Bank details saved successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("SBIN0001234", StandIn.state(mobile).getJSONObject("bank").getString("ifsc_code"));

        BankDetailsActivity again = StandIn.start(BankDetailsActivity.class, null);
        // Waits for the saved details to load before comparing the other fields.
        StandIn.waitFor(() -> text(again, R.id.etAccountNumber).equals("123456789012"));
        assertEquals("Test User", text(again, R.id.etAccountHolderName));
        assertEquals("State Bank", text(again, R.id.etBankName));
        // The confirm field is filled with the same account number on load.
        assertEquals("123456789012", text(again, R.id.etConfirmAccountNumber));
        assertEquals("SBIN0001234", text(again, R.id.etIfscCode));
        assertEquals("test.user@okbank", text(again, R.id.etUpiId));
        assertEquals("9876543210", text(again, R.id.etUpiNumber));
    }

    @Test
    public void withdrawalWithUpiNumberOnlyIsHeldFromTheWallet() throws Exception {
        String mobile = StandIn.loggedIn(2000);
        // A saved UPI number alone is enough for a withdrawal.
        post("save_bank_details", "mobile", mobile, "upi_number", "9876543210");
        WithdrawFundActivity w = StandIn.start(WithdrawFundActivity.class, null);
        StandIn.type(w, R.id.etAmount, "1200");
        StandIn.click(w, R.id.btnSubmit);
        StandIn.waitFor(w::isFinishing);
        assertEquals("Withdrawal request submitted", ShadowToast.getTextOfLatestToast());
        // The amount is held at once: 2000 - 1200 = 800, both locally and in StandIn.
        assertEquals(800, new WalletManager(w).getWalletBalance());
        JSONObject state = StandIn.state(mobile);
        assertEquals(800, state.getInt("wallet_balance"));
        JSONObject req = state.getJSONArray("withdrawals").getJSONObject(0);
        assertEquals(1200, req.getInt("amount"));
        assertEquals("PENDING", req.getString("status"));
    }

    @Test
    public void withdrawalWithoutBankDetailsOpensBankDetails() throws Exception {
        String mobile = StandIn.loggedIn(2000);
        WithdrawFundActivity w = StandIn.start(WithdrawFundActivity.class, null);
        StandIn.type(w, R.id.etAmount, "1000");
        StandIn.click(w, R.id.btnSubmit);
        // With no bank details the submit opens BankDetailsActivity, keeps this screen, and stores
        // no request.
        assertEquals(BankDetailsActivity.class.getName(), StandIn.nextStarted(w).getComponent().getClassName());
        assertEquals("Please add your bank details first", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        JSONObject state = StandIn.state(mobile);
        assertEquals(2000, state.getInt("wallet_balance"));
        assertEquals(0, state.getJSONArray("withdrawals").length());
    }

    @Test
    public void withdrawHistoryListsTheRequests() throws Exception {
        String mobile = StandIn.loggedIn(3000);
        // An account number alone is enough here; rows show the type BANK.
        post("save_bank_details", "mobile", mobile, "account_number", "123456789012");
        post("withdraw_request", "mobile", mobile, "amount", "600");
        post("withdraw_request", "mobile", mobile, "amount", "700");
        WithdrawHistoryActivity history = StandIn.start(WithdrawHistoryActivity.class, null);
        String[][] rows = rows(history, R.id.rvWithdrawHistory, 2);
        // Newest first, so 700 comes before 600.
        assertEquals("[PENDING, ₹700, BANK, status_pending_bg]", java.util.Arrays.toString(rows[0]));
        assertEquals("[PENDING, ₹600, BANK, status_pending_bg]", java.util.Arrays.toString(rows[1]));
    }

    // ---------------------------------------------------------------- the checks

    @Test
    public void addFundAmountChecks() throws Exception {
        StandIn.loggedIn(0);
        AddFundActivity add = StandIn.start(AddFundActivity.class, null);
        // The amount must be a number from 300 to 100000; "5OO" contains letter O's and is
        // rejected as invalid.
        refused(add, R.id.etAmount, R.id.btnProceed, "", "Enter an amount");
        refused(add, R.id.etAmount, R.id.btnProceed, "299", "Minimum amount is ₹300");
        refused(add, R.id.etAmount, R.id.btnProceed, "100001", "Maximum amount is ₹100000");
        refused(add, R.id.etAmount, R.id.btnProceed, "5OO", "Invalid amount");
    }

    @Test
    public void withdrawAmountAndBalanceChecks() throws Exception {
        // A balance of 600 lets "700" pass the range check and fail only on balance.
        String mobile = StandIn.loggedIn(600);
        WithdrawFundActivity w = StandIn.start(WithdrawFundActivity.class, null);
        refused(w, R.id.etAmount, R.id.btnSubmit, "", "Enter an amount");
        refused(w, R.id.etAmount, R.id.btnSubmit, "499", "Minimum withdrawal is ₹500");
        refused(w, R.id.etAmount, R.id.btnSubmit, "50001", "Maximum withdrawal is ₹50000");
        refused(w, R.id.etAmount, R.id.btnSubmit, "1,000", "Invalid amount");
        refused(w, R.id.etAmount, R.id.btnSubmit, "700", "Insufficient balance");
        // None of the refused attempts stored a withdrawal.
        assertEquals(0, StandIn.state(mobile).getJSONArray("withdrawals").length());
    }

    @Test
    public void utrOfAtLeastSixCharacters() throws Exception {
        String mobile = StandIn.loggedIn(0);
        ManualPaymentActivity manual = StandIn.start(ManualPaymentActivity.class, new Intent().putExtra("amount", 500));
        EditText utr = manual.findViewById(R.id.etTransactionId);
        // An empty UTR and a 5-character UTR get different field errors, and neither is submitted.
        StandIn.click(manual, R.id.btnSubmit);
        assertEquals("Enter the UTR / transaction ID", String.valueOf(utr.getError()));
        utr.setText("12345");
        StandIn.click(manual, R.id.btnSubmit);
        assertEquals("Invalid transaction ID", String.valueOf(utr.getError()));
        assertFalse(manual.isFinishing());
        assertEquals(0, StandIn.state(mobile).getJSONArray("deposits").length());
    }

    /** Fills the form, saves, and expects field's error. */
    private static void bankRefused(BankDetailsActivity bank, String[] form, int field, String error) {
        // The ids are in the same order as the form array passed in.
        int[] ids = {R.id.etAccountHolderName, R.id.etBankName, R.id.etAccountNumber, R.id.etConfirmAccountNumber,
                R.id.etIfscCode, R.id.etUpiId, R.id.etUpiNumber};
        for (int i = 0; i < ids.length; i++) StandIn.type(bank, ids[i], form[i]);
        StandIn.click(bank, R.id.btnSave);
        // String.valueOf turns a missing error into "null", so the assert fails instead of
        // throwing.
        assertEquals(error, String.valueOf(((EditText) bank.findViewById(field)).getError()));
    }

    @Test
    public void bankDetailsChecks() throws Exception {
        String mobile = StandIn.loggedIn(0);
        BankDetailsActivity bank = StandIn.start(BankDetailsActivity.class, null);
        // An empty form is refused with a toast, not with a field error.
        StandIn.click(bank, R.id.btnSave);
        assertEquals("Bank details ya UPI details mein se ek fill karein", ShadowToast.getTextOfLatestToast());

        // A valid bank form with the UPI fields empty; each case below changes one field of a
        // fresh copy.
        String[] ok = {"Test User", "State Bank", "123456789012", "123456789012", "SBIN0001234", "", ""};
        String[] f = ok.clone();
        f[1] = "";
        bankRefused(bank, f, R.id.etBankName, "Bank name required");
        f = ok.clone();
        // An account number of 8 digits is refused.
        f[2] = f[3] = "12345678";
        bankRefused(bank, f, R.id.etAccountNumber, "Invalid account number");
        f = ok.clone();
        f[3] = "123456789013";
        bankRefused(bank, f, R.id.etConfirmAccountNumber, "Account numbers do not match");
        f = ok.clone();
        // The IFSC format needs 0 as its fifth character, so "SBIN1001234" is refused.
        f[4] = "SBIN1001234";
        bankRefused(bank, f, R.id.etIfscCode, "Invalid IFSC code");
        // With only UPI fields filled, the bank fields are not required; "name@bank1" is refused
        // as a UPI id.
        bankRefused(bank, new String[]{"", "", "", "", "", "name@bank1", ""}, R.id.etUpiId, "Invalid UPI ID");
        // A 9-digit UPI number is refused.
        bankRefused(bank, new String[]{"", "", "", "", "", "", "987654321"}, R.id.etUpiNumber, "Invalid UPI number — 10 digits required");
        assertFalse(bank.isFinishing());
        // None of the refused saves stored anything, so the bank object is still empty.
        assertEquals(0, StandIn.state(mobile).getJSONObject("bank").length());
    }
}
