/*
 * Loads the signed-in user's withdrawal history from the server and shows it in a vertical list.
 * onCreate wires the list, adapter and back button, then starts the request.
 * fetchWithdrawalHistory sends an authenticated GET with the session's mobile number and shows the
 * progress bar. onWithdrawalHistoryResponse turns each entry of the "data" array into a
 * DepositModel row and refreshes the adapter, while onWithdrawalHistoryError reports the failure;
 * both hide the progress bar.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's withdrawal requests with their status, in the same rows as the deposit
 * history.
 */
public class WithdrawHistoryActivity extends BaseActivity {

    private RecyclerView rvWithdrawHistory;
    private ProgressBar progressBar;
    private DepositAdapter adapter;
    private List<DepositModel> withdrawList;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);

        sessionManager = new SessionManager(this);
        rvWithdrawHistory = findViewById(R.id.rvWithdrawHistory);
        progressBar = findViewById(R.id.progressBar);

        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        rvWithdrawHistory.setLayoutManager(new LinearLayoutManager(this));
        // The response handler clears and refills this one list instance instead of replacing it.
        withdrawList = new ArrayList<>();
        adapter = new DepositAdapter(this, withdrawList);
        rvWithdrawHistory.setAdapter(adapter);

        fetchWithdrawalHistory();
    }

    private void fetchWithdrawalHistory() {
        // The layout may lack a progress bar, so every use is null-checked.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        String url = "https://payments.example/api/get_withdraw_history.php?mobile=" + sessionManager.getMobile();

        // One callback object receives both the response and the error.
        WithdrawHistoryCallback callback = new WithdrawHistoryCallback(this);
        AppJsonObjectRequest request = new AppJsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                callback,
                callback
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        ApiQueue.of(this).add(request);
    }

    /**
     * Either "status" or "success" counts as success. Each row shows the request date, status,
     * amount, id, method and the time of the last status change.
     */
    public void onWithdrawalHistoryResponse(JSONObject response) {
        // The bar is hidden before parsing, so success, server refusal and a parse exception all
        // end with it hidden.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // A missing or non-array "data" throws into the catch below; because clear() comes
                // after this lookup, the rows already shown stay.
                JSONArray data = response.getJSONArray("data");
                withdrawList.clear();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);

                    // display_status wins over status, and a missing pair gives "PENDING"; for
                    // example {"status":"approved"} shows "APPROVED".
                    String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();

                    // The amount is kept as text with a rupee sign, so "250" becomes "₹250" and a
                    // missing amount "₹0". A missing id becomes "0". A missing updated_at falls
                    // back to created_at, then to "---".
                    DepositModel model = new DepositModel(
                            obj.optString("created_at", "N/A"),
                            status,
                            "₹" + obj.optString("amount", "0"),
                            String.valueOf(obj.optInt("id", 0)),
                            obj.optString("method", "BANK"),
                            obj.optString("updated_at", obj.optString("created_at", "---"))
                    );

                    withdrawList.add(model);
                }
                adapter.notifyDataSetChanged();

                // The empty-history toast comes after the adapter refresh, so older rows are
                // already cleared from view.
                if (withdrawList.isEmpty()) {
                    Toast.makeText(this, R.string.msg_no_withdraw_history, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    public void onWithdrawalHistoryError(VolleyError error) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
