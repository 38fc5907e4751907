/*
 * Lists the user's Starline bids for one day, loading them 50 at a time as the list is scrolled.
 * fetchBidHistory requests currentPage for selectedDate. onBidHistoryResponse appends the parsed
 * rows to bidList and records totalPages. The scroll listener asks for the next page near the end
 * of the list. isLoading allows one page request at a time. Picking a date cancels any request in
 * flight, resets paging and reloads from page 1.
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
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarlineBidHistoryActivity extends BaseActivity {

    private static final String API_URL = "https://app.example/api/get_starline_history.php";
    
    private SessionManager sessionManager;
    private RecyclerView rvBidHistory;
    private ProgressBar progressBar;
    private TextView tvSelectedDate;
    private Button btnSelectDate;
    
    private BidHistoryAdapter adapter;
    private List<BidHistoryModel> bidList;
    /**
     * Sent to the server as yyyy-MM-dd; it holds today until another date is picked.
     */
    private String selectedDate = "";
    
    /**
     * Pages count from 1. currentPage is the page last requested, and totalPages comes from the
     * last successful response.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * True while a page request is outstanding. Either callback clears it, and so does onDateSet
     * after cancelling.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_bid_history);
        
        sessionManager = new SessionManager(this);
        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        btnSelectDate = findViewById(R.id.btnSelectDate);
        
        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> onBackClicked(v));
        }
        
        // Locale.US keeps the digits and pattern fixed whatever the device locale, since the same
        // string goes into the request.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(Calendar.getInstance().getTime());
        tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));
        
        btnSelectDate.setOnClickListener(v -> onDateButtonClicked(v));
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvBidHistory.setLayoutManager(layoutManager);
        rvBidHistory.setHasFixedSize(false);

        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);
        
        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can load. With 50 rows and row 45 the last visible, 50 - 5
                // <= 45, so page 2 is requested. The isLoading and totalPages checks stop a repeat
                // request and any request past the last page.
                if (dy > 0) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    
                    if (!isLoading && currentPage < totalPages) {
                        if ((totalItemCount - 5) <= lastVisibleItemPosition) {
                            // Advanced before the call so fetchBidHistory sends the new number;
                            // onBidHistoryError moves it back on failure.
                            currentPage++;
                            fetchBidHistory();
                        }
                    }
                }
            }
        });
        
        fetchBidHistory();
    }
    
    public void fetchBidHistory() {
        // With only one request in flight, the pages arrive one after another and the listener
        // can't send the same page twice.
        if (isLoading) return;
        isLoading = true;
        
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        RequestQueue queue = ApiQueue.of(this);
        
        // The session's mobile and token, the page, a fixed limit of 50 and the date all go in the
        // query; the token is also sent as a Bearer header below.
        String url = API_URL + "?mobile=" + sessionManager.getMobile() + 
                     "&api_token=" + sessionManager.getApiToken() + 
                     "&page=" + currentPage + "&limit=50&date=" + selectedDate;

        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
            this::onBidHistoryResponse, this::onBidHistoryError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }
        };
        
        // The tag lets onDateSet drop this request with cancelAll(this).
        request.setTag(this);
        
        queue.add(request);
    }
    
    public void onDateButtonClicked(View view) {
        showDatePicker();
    }
    
    void onBidHistoryResponse(JSONObject response) {
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        
        try {
            boolean status = response.optBoolean("status", false) || response.optBoolean("success", false);
            if (status) {
                // Defaults to 1 when absent, which stops further paging. Rows are appended rather
                // than replacing bidList, because each response is a further page; only onDateSet
                // clears the list.
                totalPages = response.optInt("total_pages", 1);
                JSONArray dataArray = response.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);
                    
                    // The number falls back from bet_number to digit to panna, with empty or
                    // "null" counting as missing. A row with none of these keys shows "-".
                    String betNum = obj.optString("bet_number", "");
                    if (betNum.isEmpty() || betNum.equals("null")) {
                        betNum = obj.optString("digit", "");
                    }
                    if (betNum.isEmpty() || betNum.equals("null")) {
                        betNum = obj.optString("panna", "-");
                    }
                    if (betNum.isEmpty()) betNum = "-";

                    // bid_type is used when bet_type is empty or "N/A", and "N/A" shows when
                    // neither is present.
                    String betType = obj.optString("bet_type", "");
                    if (betType.isEmpty() || betType.equals("N/A")) {
                        betType = obj.optString("bid_type", "N/A");
                    }
                    
                    // bet_amount is used when present, then points, then "0".
                    String betAmount = obj.optString("bet_amount", obj.optString("points", "0"));
                    
                    String session = obj.optString("session", "---");
                    // Open, close and empty sessions all show as "---", so only other session
                    // values appear in a row.
                    if (session.equalsIgnoreCase("open") || session.equalsIgnoreCase("close") || session.isEmpty()) {
                        session = "---"; 
                    }
                    
                    // Without full_date, the row shows the date and the bid id joined by a space.
                    String dateVal = obj.optString("full_date", "");
                    if (dateVal.isEmpty()) {
                        dateVal = obj.optString("date", "") + " " + obj.optString("id", "");
                    }
                    
                    // The status prefers display_status, then the row's own status, then PENDING,
                    // and is always shown in upper case.
                    BidHistoryModel item = new BidHistoryModel(
                            obj.optString("game_name", "STARLINE"),
                            betNum,
                            betAmount,
                            session,
                            betType,
                            dateVal,
                            obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase(),
                            obj.optString("win_amount", "0")
                    );
                    bidList.add(item);
                }
                adapter.notifyDataSetChanged();
                
                // Checked after appending, so the toast shows only when no rows have loaded for
                // this date on any page.
                if (bidList.isEmpty()) {
                    Toast.makeText(this, R.string.err_no_starline_bid_history, Toast.LENGTH_SHORT).show();
                }
            } else {
                String msg = response.optString("message", getString(R.string.err_failed_to_fetch_history));
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is placed into the err_parse_error_msg text.
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Page 1 is not stepped back, so after a failed first load nothing retries until a new date is
     * picked.
     */
    void onBidHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * The picker's month is zero-based, which is what Calendar.set expects, so it is passed
     * straight through.
     */
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, month, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(newDate.getTime());

        String todayStr = sdf.format(Calendar.getInstance().getTime());
        // Comparing the formatted strings decides whether the label uses the today wording.
        if (selectedDate.equals(todayStr)) {
            tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));
        } else {
            tvSelectedDate.setText(getString(R.string.date_format, selectedDate));
        }

        // Rows and paging are reset before fetching so the new date's pages aren't appended after
        // the old date's.
        bidList.clear();
        adapter.notifyDataSetChanged();
        currentPage = 1;
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // Volley delivers no callback for a cancelled request, so isLoading would stay true and
        // fetchBidHistory would return at once.
        isLoading = false;
        fetchBidHistory();
    }

    private void showDatePicker() {
        // The dialog always opens on today, not on selectedDate.
        Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this::onDateSet,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
}
