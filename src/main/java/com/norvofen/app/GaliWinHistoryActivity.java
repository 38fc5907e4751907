/*
 * Shows a paged list of winning Gali/Disawar bets for one chosen date, asking the server for 50
 * records a page. onCreate sets today's date, wires the list and its scroll listener, and starts
 * the first fetchWinHistory. Replies go through GaliWinHistoryListener, into onWinHistoryResponse
 * or onWinHistoryError. currentPage, totalPages and isLoading are shared by the fetch, the scroll
 * listener, the post-layout check and the date picker. isLoading keeps one page request running at
 * a time, and a new date resets the page to 1, clears the list and cancels this activity's tagged
 * requests before fetching again.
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

public class GaliWinHistoryActivity extends BaseActivity {

    private RecyclerView rvHistory;
    private ProgressBar progressBar;
    private SessionManager sessionManager;
    private TextView tvSelectedDate;
    private Button btnSelectDate;
    /**
     * Date in yyyy-MM-dd form, sent as the date query value. onCreate sets it to today and
     * onDateSet replaces it.
     */
    private String selectedDate = "";

    /**
     * Only rows whose status contains WIN are appended here, page after page, and the adapter is
     * notified after each change.
     */
    private List<BidHistoryModel> winList;
    private BidHistoryAdapter adapter;

    /**
     * currentPage is the page of the latest request. totalPages comes from the last good reply and
     * caps further paging.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * True from the start of a request until its reply or error arrives. A fetch while it is true
     * returns at once.
     */
    private boolean isLoading = false;

    /**
     * Requests page currentPage for selectedDate. It sets isLoading and shows the progress bar,
     * and a reply handler clears both.
     */
    public void fetchWinHistory() {
        if (isLoading) return;
        isLoading = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // The query is built from the session's mobile and token plus page, limit and date. The
        // date defaults to today, so the first load covers today only.
        String url = "https://app-server.example/api/get_gali_disawar_history.php?mobile=" + sessionManager.getMobile() +
                "&api_token=" + sessionManager.getApiToken() + 
                "&page=" + currentPage + "&limit=50" +
                "&date=" + selectedDate;

        // The same GaliWinHistoryListener type is given as both the success and the error
        // callback.
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                new GaliWinHistoryListener(this),
                new GaliWinHistoryListener(this)) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GaliWinHistoryActivity.this.getApplicationContext());
            }
        };

        // The activity tag lets onDateSet drop this request through cancelAll(this).
        request.setTag(this);

        ApiQueue.of(this).add(request);
    }

    /**
     * Loading state is cleared before parsing, so later fetches can still run if parsing throws.
     */
    public void onWinHistoryResponse(JSONObject response) {
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        
        try {
            // A true value in either the success or the status flag counts as a good reply.
            // Otherwise the server's message, or a default text, is shown.
            if (response.optBoolean("success") || response.optBoolean("status")) {
                totalPages = response.optInt("total_pages", 1);
                JSONArray bidsArray;
                
                // data may be an array, or an object holding the array under its own data key.
                // With no data key the page counts as empty, and any other type fails the cast and
                // shows the parse error toast.
                if (response.has("data")) {
                    Object dataObj = response.get("data");
                    if (dataObj instanceof JSONObject) {
                        bidsArray = ((JSONObject) dataObj).getJSONArray("data");
                    } else {
                        bidsArray = (JSONArray) dataObj;
                    }
                } else {
                    bidsArray = new JSONArray();
                }

                for (int i = 0; i < bidsArray.length(); i++) {
                    JSONObject obj = bidsArray.getJSONObject(i);
                    
                    // display_status is preferred, then status, then PENDING. Upper-casing makes
                    // the match ignore case, so "Win" and "winning" both count.
                    String displayStatus = obj.optString("display_status", obj.optString("status", "PENDING"));
                    String statusUpper = displayStatus.toUpperCase();

                    if (statusUpper.contains("WIN")) {
                        // Each field falls back to a second key or a placeholder. The sixth value
                        // joins date and id with a space, and the status is fixed to WIN.
                        winList.add(new BidHistoryModel(
                                obj.optString("game_name", "GALI/DISAWAR"),
                                obj.optString("bet_number", obj.optString("digit", "N/A")),
                                obj.optString("bet_amount", obj.optString("points", "0")),
                                obj.optString("session", "N/A").toUpperCase(),
                                obj.optString("bet_type", "N/A"),
                                obj.optString("date", "") + " " + obj.optString("id", ""),
                                "WIN",
                                obj.optString("win_amount", "0")
                        ));
                    }
                }
                adapter.notifyDataSetChanged();
                // Pages with few wins leave the list too short to scroll, so the next page is asked for
                // at once, until the list fills the screen or the pages run out
                rvHistory.post(() -> {
                    // Posting waits for the new rows to be laid out, so canScrollVertically(1)
                    // sees them. isLoading is checked again because a scroll may have started a
                    // fetch meanwhile.
                    if (!isLoading && currentPage < totalPages && !rvHistory.canScrollVertically(1)) {
                        currentPage++;
                        fetchWinHistory();
                    }
                });
                // The toast is shown once the last page is in and no win was found.
                if (winList.isEmpty() && currentPage >= totalPages) {
                    Toast.makeText(this, R.string.no_history_found, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, response.optString("message", getString(R.string.no_history_found)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // JSON and cast errors land here. isLoading was already cleared, so paging can
            // continue.
            e.printStackTrace();
            Toast.makeText(this, R.string.err_parsing_history, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the loading state and shows a message built from the Volley error, with a default
     * text.
     */
    public void onWinHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_fetching_history)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The month arrives zero-based, the same base Calendar.set uses, so month 0 formats as 01.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(selectedCal.getTime());
        tvSelectedDate.setText(getString(R.string.date_format, selectedDate));
        // The new date starts from page 1 on an empty list.
        currentPage = 1;
        winList.clear();
        adapter.notifyDataSetChanged();
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // Cleared by hand, since a cancelled Volley request delivers no reply to clear it.
        isLoading = false;
        fetchWinHistory();
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        // The picker opens on today, and the chosen date is handed to DatePickerDispatcher.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDispatcher(this, 1),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar_bid_history);

        sessionManager = new SessionManager(this);

        rvHistory = findViewById(R.id.rvBidHistory);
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
        rvHistory.setLayoutManager(linearLayoutManager);

        winList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, winList);
        rvHistory.setAdapter(adapter);

        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return;

                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                if (!isLoading && currentPage < totalPages) {
                    // The next page loads once the last visible row is within five of the end.
                    // With 50 rows, this happens when row index 45 is visible, since 45 + 5 >= 50.
                    if ((lastVisibleItemPosition + 5) >= totalItemCount) {
                        currentPage++;
                        fetchWinHistory();
                    }
                }
            }
        });

        fetchWinHistory();
    }
}
