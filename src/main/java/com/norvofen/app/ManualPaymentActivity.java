/*
 * Manual deposit screen: it shows the amount from the launching intent, loads the payee UPI ID,
 * instructions and QR image from the payment-info endpoint, and lets the user copy the UPI ID,
 * save the QR to the gallery or submit a transaction reference. Submission runs validateAndSubmit
 * and then submitDepositRequest. Its Volley callbacks dismiss a blocking progress dialog, then
 * either close the screen on success or show the server or error text. upiId and whatsappNumber
 * start with fallback values and are overwritten only when the info response reports success.
 */
package com.norvofen.app;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ManualPaymentActivity extends BaseActivity {

    private EditText etTransactionId;
    private TextView tvUpiId, tvAmount, tvInstructions;
    private ImageView ivQrCode;
    private SessionManager sessionManager;

    // Dynamic Variables
    private String whatsappNumber = "+910000000000";
    private String upiId = "";
    /**
     * Taken from the intent extra "amount", and 0 when that extra is absent; it is sent unchanged
     * as the amount parameter of the deposit request.
     */
    private int amount;

    /**
     * Saves the QR currently shown in ivQrCode as a full-quality JPEG, named with the current time
     * in milliseconds, into the shared Pictures collection. On Android 10 and later it goes
     * through MediaStore; on older versions it writes a file directly in the public Pictures
     * directory.
     */
    private void downloadQrCode() {
        if (ivQrCode == null || ivQrCode.getDrawable() == null) {
            Toast.makeText(this, R.string.err_qr_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // If the drawable is not a BitmapDrawable, this cast throws ClassCastException, and
            // the catch below turns that into the save-failed toast.
            Bitmap bitmap = ((BitmapDrawable) ivQrCode.getDrawable()).getBitmap();
            String filename = "Lottery_QR_" + System.currentTimeMillis() + ".jpg";
            OutputStream fos;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                fos = getContentResolver().openOutputStream(imageUri);
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                File image = new File(directory, filename);
                fos = new FileOutputStream(image);
            }

            // Quality 100 is the highest JPEG setting; the stream is closed only after compress
            // has written everything.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            if (fos != null) {
                fos.close();
            }

            Toast.makeText(this, R.string.msg_qr_saved_gallery, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.err_qr_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchPaymentInfo() {
        final Context appContext = getApplicationContext();
        String url = "https://lottery-app.example/api/get_payment_info.php";
        // GET request whose header builder captures only the application context and gets its
        // headers from ApiHeaders.auth.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                this::onPaymentInfoResponse,
                error -> onPaymentInfoError(error)) {
            @Override
            public Map<String, String> getHeaders() { return ApiHeaders.auth(appContext); }
        };
        ApiQueue.of(this).add(request);
    }

    void onPaymentInfoError(VolleyError error) {
        Toast.makeText(ManualPaymentActivity.this, ApiError.message(error, getString(R.string.err_failed_load_payment_info)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The response counts as successful when either "status" or "success" is true; any other body
     * leaves the screen unchanged. A missing "data" object or malformed JSON throws and is only
     * printed, so the fallback values stay in place.
     */
    void onPaymentInfoResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                JSONObject data = json.getJSONObject("data");

                // Falls back to "upi_details" and then to an empty string; for example, a body
                // with only upi_details shows that value.
                upiId = data.optString("upi_id", data.optString("upi_details", ""));
                if (tvUpiId != null) tvUpiId.setText(upiId);

                whatsappNumber = data.optString("whatsapp", "+910000000000");

                String note = data.optString("deposit_note", "UPI se payment karke UTR number enter karein");
                if (tvInstructions != null) tvInstructions.setText(note);

                String qrUrl = data.optString("qr_image", "");
                // The QR is loaded only when a URL is given; Glide shows mira_logo while loading
                // and again if the load fails.
                if (!qrUrl.isEmpty() && ivQrCode != null) {
                    Glide.with(this)
                            .load(qrUrl)
                            .placeholder(R.drawable.mira_logo)
                            .error(R.drawable.mira_logo)
                            .into(ivQrCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validateAndSubmit() {
        String txnId = etTransactionId.getText().toString().trim();
        // The trimmed reference must be at least 6 characters: "12345" gets the invalid-ID error
        // and "123456" is submitted. Only the empty case also moves focus back to the field.
        if (txnId.isEmpty()) {
            etTransactionId.setError(getString(R.string.err_enter_utr));
            etTransactionId.requestFocus();
        } else if (txnId.length() < 6) {
            etTransactionId.setError(getString(R.string.err_invalid_txn_id));
        } else {
            submitDepositRequest(txnId);
        }
    }

    private void submitDepositRequest(String txnId) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.msg_submitting_request));
        // Not cancelable, so the user cannot dismiss it; the response callback and the error
        // callback both dismiss it.
        pd.setCancelable(false);
        pd.show();

        String url = "https://lottery-app.example/api/add_fund.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onDepositRequestResponse(pd, response),
                error -> onDepositRequestError(pd, error)) {
            @Override
            public Map<String, String> getHeaders() {
                // Builds the bearer header straight from the session token, unlike
                // fetchPaymentInfo, which uses ApiHeaders.auth.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", sessionManager.getMobile());
                params.put("amount", String.valueOf(amount));
                // The same reference is sent under both the utr and the txn_id keys.
                params.put("utr", txnId);
                params.put("txn_id", txnId);
                params.put("type", "manual");
                return params;
            }
        };
        ApiQueue.of(this).add(request);
    }

    void onDepositRequestResponse(ProgressDialog pd, String response) {
        pd.dismiss();
        try {
            JSONObject json = new JSONObject(response);
            // Uses the same success test as the info response. On success the screen closes;
            // otherwise it shows the server's "message", or a generic fallback when that key is
            // absent.
            if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                Toast.makeText(this, R.string.msg_deposit_submitted_wait, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, json.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // For a body that cannot be parsed, the exception message is inserted into the
            // err_parse_error_msg format.
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    void onDepositRequestError(ProgressDialog pd, VolleyError error) {
        pd.dismiss();
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_payment);

        sessionManager = new SessionManager(this);
        amount = getIntent().getIntExtra("amount", 0);

        // Init Views
        etTransactionId = findViewById(R.id.etTransactionId);
        tvUpiId = findViewById(R.id.tvUpiId);
        ivQrCode = findViewById(R.id.ivQrCode);
        tvInstructions = findViewById(R.id.tvInstructions);
        tvAmount = findViewById(R.id.tvAmount);

        // Shows the rupee_symbol string followed directly by the amount; for example, amount 500
        // gives the symbol then 500.
        if (tvAmount != null) tvAmount.setText(getString(R.string.rupee_symbol) + amount);

        // Buttons
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Volley delivers the result on the main thread after onCreate returns, so every view
        // field assigned above is already set when the response is handled.
        fetchPaymentInfo();
        // Copy UPI
        findViewById(R.id.ivCopyUpi).setOnClickListener(v -> {
            ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies whatever tvUpiId currently shows, so before the info response arrives this is
            // the layout's initial text.
            ClipData clip = ClipData.newPlainText("UPI ID", tvUpiId.getText().toString());
            cb.setPrimaryClip(clip);
            Toast.makeText(this, R.string.msg_upi_id_copied, Toast.LENGTH_SHORT).show();
        });

        // Submit Button Logic
        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            validateAndSubmit();
        });

        // QR Download Logic
        findViewById(R.id.btnDownloadQr).setOnClickListener(v -> downloadQrCode());
    }
}
