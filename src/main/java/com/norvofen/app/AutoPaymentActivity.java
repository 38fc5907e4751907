/*
 * Runs one deposit session. onCreate reads the amount extra and posts an order request. When the
 * reply carries an order_id, a UPI payment link is built and drawn as a QR image, a 10-minute
 * countdown starts, and a status check repeats. The first status reply judged approved or rejected
 * sets isFinishedHandling and stops polling and the timer. A rejection shows a message; an
 * approval refreshes the balance, shows the overlay for 2 s and finishes with RESULT_OK. onDestroy
 * cancels the tagged requests, the polling and the timer.
 */
package com.norvofen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a UPI QR for the amount passed from PaymentSelectionActivity and polls the order status
 * every 3 s. It also lets the user submit a UTR for manual approval.
 */
public class AutoPaymentActivity extends BaseActivity {

    /**
     * This is the width and height in pixels of both the QR matrix and the bitmap it is copied
     * into.
     */
    private static final int QR_SIZE_PX = 800;
    private static final long POLL_INTERVAL_MS = 3000;
    /**
     * 10 × 60 × 1000 = 600000 ms, counted down and shown as minutes and seconds.
     */
    private static final long DEPOSIT_TIMEOUT_MS = 10 * 60 * 1000; // 10 minutes

    private TextView tvAmount, tvTimer, tvStatusMessage;
    private ImageView ivQrCode;
    private ProgressBar progressStatus;
    private FrameLayout flCelebration;
    private Button btnCompletePayment;

    private SessionManager sessionManager;
    private WalletManager walletManager;

    /**
     * Taken from the "amount" extra, and 0 when the extra is missing. It is sent with the order,
     * written into the UPI link and shown in messages.
     */
    private int amount;
    /**
     * Stays empty until the order reply is parsed; checkDepositStatus does nothing while it is
     * empty.
     */
    private String orderId = "";
    
    private CountDownTimer countDownTimer;
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private Runnable pollRunnable;
    /**
     * Set once by whichever of onDepositSuccess or onDepositFailed runs first, so a later status
     * reply cannot repeat the outcome.
     */
    private boolean isFinishedHandling = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_payment);

        sessionManager = new SessionManager(this);
        walletManager = new WalletManager(this);

        Intent intent = getIntent();
        amount = intent.getIntExtra("amount", 0);

        tvAmount = findViewById(R.id.tvAmount);
        tvTimer = findViewById(R.id.tvTimer);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvStatusMessage = findViewById(R.id.tvStatusMessage);
        progressStatus = findViewById(R.id.progressStatus);
        flCelebration = findViewById(R.id.flCelebration);

        tvAmount.setText("₹ " + amount + ".00");

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCompletePayment = findViewById(R.id.btnCompletePayment);
        // The button is optional in the layout; without it the UTR dialog cannot be opened.
        if (btnCompletePayment != null) {
            btnCompletePayment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCompletePaymentClicked();
                }
            });
        }
        
        // Called last, after every view is bound, because the reply handlers write to
        // tvStatusMessage, ivQrCode and tvTimer.
        createDepositOrder();
    }

    /**
     * Requests the order creation on the server
     */
    private void createDepositOrder() {
        tvStatusMessage.setText("Generating Secure Payment QR...");
        String url = "https://payments.example/api/get_payment_info.php";

        // Both outcomes go through AutoPaymentListener, told apart by the mode argument.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new AutoPaymentListener(this, 1),
                new AutoPaymentListener(this, 2)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These are sent as form fields; the amount goes as its decimal string, e.g.
                // "500".
                params.put("amount", String.valueOf(amount));
                params.put("mobile", sessionManager.getMobile());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // The session headers are rebuilt from the stored token and mobile each time the
                // request is sent.
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        // Tagged so that onDestroy drops a reply that comes later
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    public void onOrderResponse(String response) {
        handleOrderCreated(response);
    }

    public void onOrderError(VolleyError error) {
        Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void handleOrderCreated(String response) {
        try {
            JSONObject res = new JSONObject(response);
            // A reply without an order_id throws here, which closes the screen below.
            orderId = res.getString("order_id");
            // Missing upi_id or upi_name fall back to these defaults rather than failing.
            String upiId = res.optString("upi_id", "merchant@upi");
            String upiName = res.optString("upi_name", "Merchant");

            // Generate standard UPI intent URL: upi://pay?pa=...&pn=...&am=...&cu=INR&tr=...
            String upiUrl = "upi://pay?pa=" + Uri.encode(upiId) + 
                            "&pn=" + Uri.encode(upiName) + 
                            "&am=" + amount + 
                            "&cu=INR&tr=" + Uri.encode(orderId);

            renderQrCode(upiUrl);
            tvStatusMessage.setText("Waiting for payment...");
            startCountdown();
            // orderId is already set at this point, so the first check 3 s later passes the
            // empty-orderId guard in checkDepositStatus.
            startPolling();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error initializing payment", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Handles the complete-payment button:
     * Opens a dialog for the user to enter their 12-digit UTR/Reference Number.
     */
    private void onCompletePaymentClicked() {
        final EditText etUtr = new EditText(this);
        etUtr.setHint("Enter 12-digit UTR / Reference No");
        etUtr.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etUtr.setPadding(50, 40, 50, 40);

        new AlertDialog.Builder(this)
            .setTitle("Confirm Deposit Payment")
            .setMessage("Amount Paid: ₹" + amount + "\n\nPlease enter the 12-digit UPI Reference / UTR Number from your payment app:")
            .setView(etUtr)
            .setPositiveButton("SUBMIT FOR APPROVAL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entry is trimmed and submitted as typed.
                    String utr = etUtr.getText().toString().trim();
                    submitDepositToAdmin(utr);
                }
            })
            .setNegativeButton("CANCEL", null)
            .show();
    }

    /**
     * Submits the deposit with its UTR to the server for admin approval
     */
    private void submitDepositToAdmin(final String utr) {
        tvStatusMessage.setText("Submitting payment to Admin for Approval...");
        String url = "https://payments.example/api/submit_deposit.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful HTTP reply counts as submitted; the reply body is not
                        // read.
                        Toast.makeText(AutoPaymentActivity.this, "Deposit request submitted! Status: PENDING", Toast.LENGTH_LONG).show();
                        tvStatusMessage.setText("Submitted! Waiting for Admin Approval...");
                        
                        // Show a confirmation dialog
                        new AlertDialog.Builder(AutoPaymentActivity.this)
                            .setTitle("Deposit Request Submitted")
                            .setMessage("Your deposit request of ₹" + amount + " has been submitted to Admin.\n\n" +
                                        "You can track the status in Deposit History. Once approved, points will be added to your wallet automatically.")
                            .setPositiveButton("VIEW DEPOSIT HISTORY", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the history screen and closes this one, so Back from
                                    // the history screen does not return to this QR screen.
                                    Intent intent = new Intent(AutoPaymentActivity.this, DepositHistoryActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows the server's JSON "message" when present, or else the generic
                        // text. The waiting message is restored so the user can try again.
                        Toast.makeText(AutoPaymentActivity.this, ApiError.message(error, "Deposit request failed. Please try again."), Toast.LENGTH_SHORT).show();
                        tvStatusMessage.setText("Waiting for payment...");
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", sessionManager.getMobile());
                // The order_id ties this submission to the order created by createDepositOrder.
                params.put("order_id", orderId);
                params.put("amount", String.valueOf(amount));
                params.put("utr", utr);
                return params;
            }
        };

        ApiQueue.of(this).add(request);
    }

    private void checkDepositStatus() {
        // Returns early once an outcome is handled, or before an order id exists.
        // pollDepositStatus still reschedules regardless, so the loop only ends through
        // stopPolling.
        if (isFinishedHandling || orderId.isEmpty()) return;

        // Both values are URL-encoded, e.g. order_id "A 1" becomes A%201.
        String url = "https://payments.example/api/check-deposit-status.php?order_id=" + Uri.encode(orderId) +
                "&mobile=" + Uri.encode(sessionManager.getMobile());

        // Replies go to AutoPaymentListener in mode 0. A failed check is dropped, and the next
        // poll 3 s later simply tries again.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new AutoPaymentListener(this, 0),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Ignore silently
                    }
                });

        // Tagged so that onDestroy cancels a check still in flight.
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    public void onDepositStatusResponse(String response) {
        handleStatusResponse(response);
    }

    public void handleStatusResponse(String response) {
        try {
            JSONObject res = new JSONObject(response);
            // A missing status defaults to "PENDING", which is lower-cased to "pending" and
            // matches neither outcome, so polling goes on.
            String status = res.optString("order_status", "PENDING").toLowerCase();
            // Success is tested first, so a reply flagged both ways counts as success. Examples:
            // {"order_status":"Approved"} gives success, {"is_rejected":true} gives rejected, and
            // {"order_status":"processing"} keeps polling.
            boolean isSuccess = res.optBoolean("is_success", false) || status.equals("approved") || status.equals("success");
            boolean isRejected = res.optBoolean("is_rejected", false) || status.equals("rejected") || status.equals("failed");

            // Anything else is still pending
            if (isSuccess) {
                onDepositSuccess();
            } else if (isRejected) {
                onDepositFailed();
            }
        } catch (Exception e) {
            // A malformed reply is ignored and the next poll carries on.
            e.printStackTrace();
        }
    }

    private void onDepositFailed() {
        // The guard and the flag together make this run at most once, even when several status
        // replies arrive.
        if (isFinishedHandling) return;
        isFinishedHandling = true;
        
        stopPolling();
        if (countDownTimer != null) countDownTimer.cancel();

        // Hiding the spinner and recolouring the message mark the session as ended; the QR image
        // stays on screen.
        progressStatus.setVisibility(View.GONE);
        tvStatusMessage.setTextColor(Color.parseColor("#EF5350"));
        tvStatusMessage.setText("Payment was rejected by Admin");
        Toast.makeText(this, "Deposit request was rejected by Admin", Toast.LENGTH_LONG).show();
    }

    private void onDepositSuccess() {
        if (isFinishedHandling) return;
        isFinishedHandling = true;

        stopPolling();
        if (countDownTimer != null) countDownTimer.cancel();

        progressStatus.setVisibility(View.GONE);
        tvStatusMessage.setTextColor(Color.parseColor("#15BD6A"));
        tvStatusMessage.setText("Deposit Approved! ₹" + amount + " added to wallet!");

        // Refresh the wallet balance
        walletManager.fetchAndUpdateBalance(this, sessionManager, null);

        // The overlay shows for 2 s; then closeWithDeposit returns RESULT_OK and closes the
        // screen.
        showSuccessCelebration(new Runnable() {
            @Override
            public void run() {
                closeWithDeposit();
            }
        });
    }

    void closeWithDeposit() {
        Toast.makeText(AutoPaymentActivity.this, "₹" + amount + " added to wallet successfully!", Toast.LENGTH_LONG).show();
        // RESULT_OK lets a caller that started this screen for a result tell a completed deposit
        // apart from Back.
        setResult(RESULT_OK);
        finish();
    }

    private void renderQrCode(String content) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            // Content too long for a QR throws and is caught below, which leaves ivQrCode
            // unchanged.
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, QR_SIZE_PX, QR_SIZE_PX);
            // RGB_565 has no alpha channel; only opaque black and white are written into it.
            Bitmap bmp = Bitmap.createBitmap(QR_SIZE_PX, QR_SIZE_PX, Bitmap.Config.RGB_565);
            // Copies each of the 800 × 800 = 640000 matrix cells to one pixel: set modules become
            // black and the rest white.
            for (int x = 0; x < QR_SIZE_PX; x++) {
                for (int y = 0; y < QR_SIZE_PX; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ivQrCode.setImageBitmap(bmp);
            progressStatus.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCountdown() {
        countDownTimer = new CountDownTimer(DEPOSIT_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left is 125 s, which is 2 min 5 s and shows as "02:05".
                long minutes = (millisUntilFinished / 1000) / 60;
                long seconds = (millisUntilFinished / 1000) % 60;
                tvTimer.setText(String.format(Locale.getDefault(), "Time Remaining: %02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                // Only the timer text changes when the 10 minutes run out.
                tvTimer.setText("Session Expired");
            }
        }.start();
    }

    private void startPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                pollDepositStatus();
            }
        };
        // The first check comes 3 s after the QR appears, not at once.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    void pollDepositStatus() {
        checkDepositStatus();
        // Reposts the same runnable after each check, whether or not the previous reply has
        // arrived. This gives a fixed 3 s cadence until stopPolling runs.
        pollHandler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        // Each run reposts itself, so removing the single queued post ends the loop.
        pollHandler.removeCallbacks(pollRunnable);
    }

    private void showSuccessCelebration(final Runnable onFinish) {
        if (flCelebration != null) {
            flCelebration.setVisibility(View.VISIBLE);
        }

        // Auto-hide confetti after 2 seconds
        long delayMs = 2000;

        // Posted on the main looper so the overlay change and onFinish run on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (flCelebration != null) {
                    flCelebration.setVisibility(View.GONE);
                    flCelebration.removeAllViews();
                }
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        }, delayMs);
    }

    public static void fadeOut(TextView tv) {
        if (tv != null) {
            // Fades the view to full transparency after a 250 ms delay, over 300 ms; a null view
            // does nothing.
            tv.animate()
                    .alpha(0f)
                    .setStartDelay(250)
                    .setDuration(300)
                    .start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling, the timer and a pending order or status request so their callbacks
        // no longer update this screen's views after destroy.
        ApiQueue.of(this).cancelAll(this);
        stopPolling();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
