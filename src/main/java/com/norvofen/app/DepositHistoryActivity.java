/*
 * Loads the signed-in user's deposit history with an authenticated GET, keyed by the mobile number
 * from SessionManager. On success it rebuilds the list it shares with DepositAdapter from the JSON
 * data array and refreshes the adapter. Every outcome hides the spinner and reports problems or an
 * empty result with a toast.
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

public class DepositHistoryActivity extends BaseActivity {

    private RecyclerView rvDepositHistory;
    private ProgressBar progressBar;
    private DepositAdapter adapter;
    private List<DepositModel> depositList;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_history);

        sessionManager = new SessionManager(this);
        rvDepositHistory = findViewById(R.id.rvDepositHistory);
        progressBar = findViewById(R.id.progressBar);

        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        rvDepositHistory.setLayoutManager(new LinearLayoutManager(this));
        // The same list instance goes to the adapter, and the response handler changes it in
        // place, so notifyDataSetChanged is enough to show new rows.
        depositList = new ArrayList<>();
        adapter = new DepositAdapter(this, depositList);
        rvDepositHistory.setAdapter(adapter);

        fetchDepositHistory();
    }

    private void fetchDepositHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Use the dynamic endpoint to fetch user specific history
        String url = "https://casino-app.example/api/get_deposit_history.php?mobile=" + sessionManager.getMobile();

        AppJsonObjectRequest request = new AppJsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> onFetchDepositHistoryResponse(response),
                error -> onFetchDepositHistoryError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };

        ApiQueue.of(this).add(request);
    }

    void onFetchDepositHistoryResponse(JSONObject response) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // Either flag counts as success, so both response shapes are accepted.
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // getJSONArray throws if "data" is missing or is not an array. The catch below
                // turns that into a parse-error toast.
                JSONArray data = response.getJSONArray("data");
                // The list is cleared only after the success check, so a failed response leaves
                // the previous rows on screen.
                depositList.clear();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    
                    // Fall back to the numeric id when transaction_id is missing
                    String orderId = obj.optString("transaction_id", String.valueOf(obj.optInt("id", 0)));
                    String fullDate = obj.optString("full_date", obj.optString("created_at", "N/A"));
                    // The display status is preferred over the raw status. It is upper-cased here
                    // so it matches what DepositAdapter tests for.
                    String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                    
                    DepositModel model = new DepositModel(
                            fullDate,
                            status,
                            "₹" + obj.optString("amount", "0"),
                            orderId,
                            obj.optString("method", "MANUAL"),
                            obj.optString("updated_at", obj.optString("created_at", "---"))
                    );

                    depositList.add(model);
                }
                adapter.notifyDataSetChanged();

                // Runs after the adapter is notified, so an empty result still clears the old rows
                // before the toast appears.
                if (depositList.isEmpty()) {
                    Toast.makeText(this, "No deposit history found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.optString("message", "Failed to load"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    void onFetchDepositHistoryError(VolleyError error) {
        // The spinner is hidden on both paths so a failed request does not leave it spinning.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, "Network Error"), Toast.LENGTH_SHORT).show();
    }
}
