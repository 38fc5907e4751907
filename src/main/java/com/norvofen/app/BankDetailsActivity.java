/*
 * Lets the user view and save bank-account and UPI payout details for the signed-in mobile number.
 * onCreate starts a GET whose response prefills the form. The save button runs validateAndSave,
 * which checks the filled groups and then calls saveToServer. onSaveResponse closes the screen
 * only when the server reports success. Both requests identify the user through SessionManager, so
 * it must be created before either request is built.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BankDetailsActivity extends BaseActivity {

    /**
     * Seven inputs in two groups: account holder, bank, account number, its confirmation and IFSC
     * form the bank group; UPI ID and UPI number form the other.
     */
    private EditText etAccountHolderName, etBankName, etAccountNumber,
            etConfirmAccountNumber, etIfscCode, etUpiId, etUpiNumber;
    private TextView btnSave;
    private ImageView ivBack;
    /**
     * Supplies the mobile number that identifies the user and the API token for the save request.
     */
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_details);

        sessionManager = new SessionManager(this);

        ivBack = findViewById(R.id.ivBack);
        etAccountHolderName = findViewById(R.id.etAccountHolderName);
        etBankName = findViewById(R.id.etBankName);
        etAccountNumber = findViewById(R.id.etAccountNumber);
        etConfirmAccountNumber = findViewById(R.id.etConfirmAccountNumber);
        etIfscCode = findViewById(R.id.etIfscCode);
        etUpiId = findViewById(R.id.etUpiId);
        etUpiNumber = findViewById(R.id.etUpiNumber);
        btnSave = findViewById(R.id.btnSave);

        ivBack.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> validateAndSave());

        // The load runs asynchronously. Text the user types before the response arrives is
        // replaced by any non-empty server value for that field.
        loadExistingDetails();
    }

    private void loadExistingDetails() {
        String url = "https://api.example/api/get_user_details.php?mobile="
                + sessionManager.getMobile();

        // Load failures are discarded by the empty error lambda, so a failed load just leaves the
        // form blank with no message.
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> onLoadDetailsResponse(response),
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() {
                // The load takes its headers from ApiHeaders.auth, while saveToServer builds its
                // own Bearer header from the session token.
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        ApiQueue.of(this).add(request);
    }

    void onLoadDetailsResponse(String response) {
        try {
            JSONObject j = new JSONObject(response);
            // The response counts as good if either "status" or "success" is true. If both are
            // missing or false, the form is left as it is.
            if (!j.optBoolean("status", false)
                    && !j.optBoolean("success", false)) return;

            // getJSONObject throws when "data" is absent; the exception is caught below, so
            // nothing is filled and the user sees nothing.
            JSONObject b = j.getJSONObject("data");
            setText(etAccountHolderName, b.optString("account_holder_name"));
            setText(etBankName,          b.optString("bank_name"));
            setText(etAccountNumber,     b.optString("account_number"));
            // The stored account number also goes into the confirmation field, so
            // validateAndSave's match check passes without retyping.
            setText(etConfirmAccountNumber, b.optString("account_number"));
            setText(etIfscCode,          b.optString("ifsc_code"));
            setText(etUpiId,             b.optString("upi_id"));
            setText(etUpiNumber,         b.optString("upi_number"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void validateAndSave() {
        String accountHolderName  = BidUiHelpers.UiStringHelpers.getTrimmedText(etAccountHolderName);
        String bankName           = BidUiHelpers.UiStringHelpers.getTrimmedText(etBankName);
        String accountNumber      = BidUiHelpers.UiStringHelpers.getTrimmedText(etAccountNumber);
        String confirmAccountNumber = BidUiHelpers.UiStringHelpers.getTrimmedText(etConfirmAccountNumber);
        // Upper-casing lets the letter-only IFSC pattern accept lowercase input: "abcd0123456"
        // becomes "ABCD0123456".
        String ifscCode           = etIfscCode.getText().toString().trim().toUpperCase();
        String upiId              = BidUiHelpers.UiStringHelpers.getTrimmedText(etUpiId);
        String upiNumber          = BidUiHelpers.UiStringHelpers.getTrimmedText(etUpiNumber);

        // Any one of these four fields marks the bank group as started. The confirmation field is
        // not counted, so text typed only there leaves bankFilled false.
        boolean bankFilled = !TextUtils.isEmpty(accountHolderName)
                          || !TextUtils.isEmpty(bankName)
                          || !TextUtils.isEmpty(accountNumber)
                          || !TextUtils.isEmpty(ifscCode);
        boolean upiFilled  = !TextUtils.isEmpty(upiId)
                          || !TextUtils.isEmpty(upiNumber);

        // At least one group must have some text before anything else is checked.
        if (!bankFilled && !upiFilled) {
            Toast.makeText(this,
                "Bank details ya UPI details mein se ek fill karein",
                Toast.LENGTH_SHORT).show();
            return;
        }

        // Once any bank field has text, all four become required. Checks run in screen order and
        // stop at the first failure, which gets the error and focus.
        if (bankFilled) {
            if (TextUtils.isEmpty(accountHolderName)) { etAccountHolderName.setError("Account holder name required"); etAccountHolderName.requestFocus(); return; }
            if (TextUtils.isEmpty(bankName))           { etBankName.setError("Bank name required");                       etBankName.requestFocus();           return; }
            if (TextUtils.isEmpty(accountNumber))      { etAccountNumber.setError("Account number required");             etAccountNumber.requestFocus();      return; }
            // Only the length is checked here, 9 to 18 characters inclusive, not that the
            // characters are digits; an 8-character entry fails.
            if (accountNumber.length() < 9 || accountNumber.length() > 18) { etAccountNumber.setError("Invalid account number"); etAccountNumber.requestFocus(); return; }
            if (!accountNumber.equals(confirmAccountNumber)) { etConfirmAccountNumber.setError("Account numbers do not match"); etConfirmAccountNumber.requestFocus(); return; }
            if (TextUtils.isEmpty(ifscCode))           { etIfscCode.setError("IFSC code required");                       etIfscCode.requestFocus();           return; }
            // The IFSC must be 11 characters: four letters, a literal zero, then six letters or
            // digits. "ABCD0123456" passes; "ABCD1123456" fails on the fifth character.
            if (!ifscCode.matches("^[A-Z]{4}0[A-Z0-9]{6}$")) { etIfscCode.setError("Invalid IFSC code"); etIfscCode.requestFocus(); return; }
        }

        // UPI checks run whether or not the bank group is filled, but only on non-empty values.
        // The handle allows letters, digits, dot, underscore and hyphen; after "@" only letters
        // are allowed, so "name.1@bank" passes and "name@bank1" fails.
        if (!TextUtils.isEmpty(upiId) && !upiId.matches("^[a-zA-Z0-9._-]+@[a-zA-Z]+$")) {
            etUpiId.setError("Invalid UPI ID"); etUpiId.requestFocus(); return;
        }

        // Only the length is tested, exactly 10 characters after trimming; the content is not
        // checked to be digits.
        if (!TextUtils.isEmpty(upiNumber) && upiNumber.length() != 10) {
            etUpiNumber.setError("Invalid UPI number — 10 digits required");
            etUpiNumber.requestFocus(); return;
        }

        // Blank fields of an unfilled group are sent as empty strings, not left out.
        saveToServer(accountHolderName, bankName, accountNumber, ifscCode, upiId, upiNumber);
    }

    private void saveToServer(String accountHolderName, String bankName,
            String accountNumber, String ifscCode,
            String upiId, String upiNumber) {
        String url = "https://api.example/api/save_bank_details.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> onSaveResponse(response),
                error -> onSaveError(error)) {

            // Volley sends this map as the form-encoded body of the POST.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("mobile",              sessionManager.getMobile());
                p.put("account_holder_name", accountHolderName);
                p.put("bank_name",           bankName);
                p.put("account_number",      accountNumber);
                p.put("ifsc_code",           ifscCode);
                p.put("upi_id",              upiId);
                p.put("upi_number",          upiNumber);
                return p;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                // The token is read from the session when Volley asks for headers, not when the
                // request is built.
                h.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return h;
            }
        };

        ApiQueue.of(this).add(request);
    }

    void onSaveResponse(String response) {
        try {
            JSONObject res = new JSONObject(response);
            // Success uses the same either-flag rule as the load; finish() closes the screen only
            // on success.
            if (res.optBoolean("status", false)
                    || res.optBoolean("success", false)) {
                Toast.makeText(this,
                    "Bank details saved successfully!",
                    Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this,
                    res.optString("message", "Save failed"),
                    Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A response that is not valid JSON shows the parser's exception message.
            Toast.makeText(this, "Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    void onSaveError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, "Network Error"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Null or empty values are skipped, so a blank server field never clears what the view already
     * holds.
     */
    private void setText(EditText et, String value) {
        if (et != null && value != null && !value.isEmpty()) et.setText(value);
    }
}
