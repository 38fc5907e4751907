/*
 * Loads the signed-in user's wallet transactions from the server, keeps those whose upper-cased
 * description passes isShown, and shows them through a PassbookAdapter. onCreate builds the list
 * and adapter, then fetchTransactions sends a GET with auth headers. The reply goes to
 * onTransactionsResponse or onTransactionsError, and both hide the progress bar and set the empty
 * text. getTitleRes and isShown are package-private hooks that a subclass overrides to get its own
 * title and subset.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the wallet transactions of lottery tickets (descriptions holding "LOTTERY"), newest first
 * as the server sends them. Tickets themselves are kept only on the device, so the wallet record
 * is all the server has. LuckyGamesHistoryActivity reuses this screen with its own filter.
 */
public class LotteryHistoryActivity extends BaseActivity {

    private RecyclerView rvTransactions;
    private ProgressBar progressBar;
    private TextView tvEmpty;
    private PassbookAdapter adapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<PassbookModel> transactionList;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);

        sessionManager = new SessionManager(this);
        rvTransactions = findViewById(R.id.rvTransactions);
        progressBar = findViewById(R.id.progressBar);
        tvEmpty = findViewById(R.id.tvEmpty);

        TextView tvTitle = findViewById(R.id.tvTitle);
        // The title comes from the overridable hook, so a subclass's title is set before any data
        // loads.
        tvTitle.setText(getTitleRes());

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        transactionList = new ArrayList<>();
        adapter = new PassbookAdapter(this, transactionList);
        rvTransactions.setAdapter(adapter);

        fetchTransactions();
    }

    /** Screen title. */
    int getTitleRes() {
        return R.string.lottery_history_title;
    }

    /** Whether a transaction with this description belongs on this screen. */
    boolean isShown(String description) {
        // The description arrives already upper-cased, so "Lottery ticket" becomes "LOTTERY
        // TICKET" and matches.
        return description.contains("LOTTERY");
    }

    private void fetchTransactions() {
        // Only the progress bar is null-checked; tvEmpty must exist in the layout.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // The server is asked for every transaction of this mobile number; all filtering happens
        // on the device after the reply.
        String url = "https://app.example/api/get_transactions.php?mobile=" + sessionManager.getMobile();

        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onTransactionsResponse,
                this::onTransactionsError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };
        ApiQueue.of(this).add(request);
    }

    void onTransactionsResponse(JSONObject response) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // A true "status" or a true "success" counts as accepted; a reply with neither shows
            // the server's message or the default failure text.
            if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                // getJSONArray throws if "data" is missing or not an array, which lands in the
                // catch below and shows the empty text.
                JSONArray data = response.getJSONArray("data");
                // Clearing first keeps a reload from doubling the rows.
                transactionList.clear();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // A missing description becomes "", which the base filter rejects, so that row
                    // is skipped.
                    String description = obj.optString("description", "").toUpperCase();
                    if (!isShown(description)) continue;

                    // A missing type counts as a debit. Only "credit" in any case marks a credit:
                    // for example, "Credit" gives true and the label "CREDIT".
                    String type = obj.optString("type", "debit");
                    // The upper-cased description fills both the first and the fifth constructor
                    // argument.
                    transactionList.add(new PassbookModel(
                            description,
                            obj.optString("created_at", "N/A"),
                            obj.optString("amount", "0"),
                            obj.optString("balance", "0"),
                            description,
                            type.equalsIgnoreCase("credit"),
                            type.toUpperCase()
                    ));
                }
                adapter.notifyDataSetChanged();
                // A successful reply can still show the empty text when no row passed isShown.
                tvEmpty.setVisibility(transactionList.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                tvEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(this, response.optString("message", getString(R.string.txn_history_load_failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            tvEmpty.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.txn_history_load_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Network or HTTP failures end here, and the list keeps whatever it held before.
     */
    void onTransactionsError(VolleyError error) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.txn_history_load_failed)), Toast.LENGTH_SHORT).show();
    }
}
