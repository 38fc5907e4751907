/*
 * Shows a paged list of every bid placed on one chosen date, with the status and win amount the
 * server reports. onCreate sets today's date and the list, then fetchBidHistory asks for page
 * currentPage. BidHistoryResponseListener passes the reply to onBidHistoryResponse or
 * onBidHistoryError. isLoading allows one page request at a time, and the scroll listener asks for
 * the next page near the end of the list. A new date from onDateSet clears the list, cancels
 * requests tagged with this activity and restarts at page 1.
 */
package com.norvofen.app;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBidHistoryActivity extends BaseActivity {

    private RecyclerView rvBidHistory;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    private List<BidHistoryModel> bidList;
    private BidHistoryAdapter adapter;
    private TextView tvSelectedDate;
    private Button btnSelectDate;
    /**
     * Date in yyyy-MM-dd form, sent as the date query value. It starts as today.
     */
    private String selectedDate = "";

    /**
     * currentPage is the page last asked for. totalPages, taken from the last good reply, stops
     * the scroll listener at the last page.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    private boolean isLoading = false;

    /**
     * Returns at once while a request is in flight. Otherwise it marks loading, shows the progress
     * bar and queues a GET for the current page and date.
     */
    public void fetchBidHistory() {
        if (isLoading) return;
        isLoading = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        String mobile = sessionManager.getMobile();
        String token = sessionManager.getApiToken();

        // Mobile, token, page, a limit of 50 and the date all go in the query string.
        String url = "https://app-server.example/api/get_bid_history.php?mobile=" + mobile +
                "&api_token=" + token + "&page=" + currentPage + "&limit=50" +
                "&date=" + selectedDate;

        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                new BidHistoryResponseListener(this),
                new BidHistoryResponseListener(this)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GameBidHistoryActivity.this.getApplicationContext());
            }
        };

        // The tag lets onDateSet cancel this request through cancelAll(this).
        request.setTag(this);

        ApiQueue.of(this).add(request);
    }

    /**
     * Every row is kept whatever its status. data must be an array, so a missing key or an object
     * throws and shows the parse error with its message.
     */
    public void onBidHistoryResponse(JSONObject response) {
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        try {
            // A reply with neither success nor status true shows the server message and adds no
            // rows.
            if (!response.optBoolean("success", false) && !response.optBoolean("status", false)) {
                String message = response.optString("message", getString(R.string.no_history_found));
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }

            totalPages = response.optInt("total_pages", 1);
            JSONArray bidsArray = response.getJSONArray("data");

            for (int i = 0; i < bidsArray.length(); i++) {
                JSONObject obj = bidsArray.getJSONObject(i);

                // Status falls back only to PENDING and is upper-cased for display.
                String displayStatus = obj.optString("display_status", "PENDING").toUpperCase();
                String winAmount = obj.optString("win_amount", "0");

                // The amount gets a rupee sign. The number and the amount each try three keys in
                // turn, and full_date is preferred over the date plus id text.
                BidHistoryModel model = new BidHistoryModel(
                        obj.optString("game_name", "N/A"),
                        obj.optString("bet_number", obj.optString("digits", obj.optString("digit", "N/A"))),
                        "₹" + obj.optString("bet_amount", obj.optString("points", obj.optString("amount", "0"))),
                        obj.optString("session", "N/A").toUpperCase(),
                        obj.optString("bet_type", "N/A"),
                        obj.optString("full_date", obj.optString("date", "") + " " + obj.optString("id", "")),
                        displayStatus,
                        winAmount
                );
                
                bidList.add(model);
            }
            adapter.notifyDataSetChanged();

            // Fires whenever the list is still empty after a good reply, on any page.
            if (bidList.isEmpty()) {
                Toast.makeText(this, R.string.no_history_found, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message is included in the toast.
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the loading state and shows a message built from the Volley error, defaulting to the
     * network error text.
     */
    public void onBidHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The label uses the today format when the picked date equals today's yyyy-MM-dd string, and
     * the plain date format otherwise.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(selectedCal.getTime());
        
        String todayStr = sdf.format(Calendar.getInstance().getTime());
        
        if (selectedDate.equals(todayStr)) {
            tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));
        } else {
            tvSelectedDate.setText(getString(R.string.date_format, selectedDate));
        }
        // The list is emptied and the page reset before the fetch, so the new date starts clean.
        bidList.clear();
        adapter.notifyDataSetChanged();
        currentPage = 1;
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // Cleared by hand, since a cancelled Volley request delivers no reply to clear it.
        isLoading = false;
        fetchBidHistory();
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        // The picker opens on today, and the chosen date is handed to DatePickerDispatcher.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDispatcher(this, 2),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_bid_history);

        sessionManager = new SessionManager(this);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        btnSelectDate = findViewById(R.id.btnSelectDate);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(Calendar.getInstance().getTime());
        tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));

        btnSelectDate.setOnClickListener(v -> showDatePicker());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvBidHistory.setLayoutManager(linearLayoutManager);
        // The row count grows as pages arrive.
        rvBidHistory.setHasFixedSize(false);

        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);

        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return;

                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (!isLoading && currentPage < totalPages) {
                    // Fetches the next page once the last visible row is within five of the end.
                    // With 50 rows, that is at index 45.
                    if ((lastVisibleItemPosition + 5) >= totalItemCount) {
                        currentPage++;
                        fetchBidHistory();
                    }
                }
            }
        });

        fetchBidHistory();
    }
}
