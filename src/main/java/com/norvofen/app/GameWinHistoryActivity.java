/*
 * Shows the user's winning bets for one chosen day, loaded page by page from the bid history API.
 * Each fetch asks for one page for the selected date, keeps only rows whose display status
 * contains WIN, appends them to the list behind the adapter and refreshes it. isLoading,
 * currentPage and totalPages are shared by the fetch, the scroll listener, the fill check after
 * layout and the error handler. isLoading stops requests from overlapping, and currentPage goes up
 * before each fetch and back down on failure. Picking a new date clears the list, cancels requests
 * tagged with this activity and starts again at page 1.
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

public class GameWinHistoryActivity extends BaseActivity {

    private RecyclerView rvHistory;
    private BidHistoryAdapter adapter;
    private List<BidHistoryModel> winList;
    private SessionManager sessionManager;
    private ProgressBar progressBar;
    private TextView tvSelectedDate;
    private Button btnSelectDate;

    /**
     * Sent as the date query parameter, always in yyyy-MM-dd form.
     */
    private String selectedDate = "";
    /**
     * One-based page number for the next request; totalPages is replaced by each successful reply.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_bid_history);

        sessionManager = new SessionManager(this);
        rvHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        btnSelectDate = findViewById(R.id.btnSelectDate);

        ((ImageView) findViewById(R.id.ivBack)).setOnClickListener(v -> finish());

        // Default Date Set karo aur Text update karo
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Locale.US keeps the digits ASCII whatever the device locale is, so the server gets the
        // same yyyy-MM-dd string.
        selectedDate = sdf.format(Calendar.getInstance().getTime());
        tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));

        // Calendar logic for date picker
        btnSelectDate.setOnClickListener(v -> showDatePicker());

        // Setup RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvHistory.setLayoutManager(layoutManager);
        winList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, winList);
        rvHistory.setAdapter(adapter);

        // Scroll listener to automatically load page 2, 3 ...
        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can start the next page; scrolling back up never
                // does.
                if (dy > 0) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    // Example: with 20 win rows loaded, the next page is asked for once the row at
                    // position 15 or later is visible, and only if more pages remain and no
                    // request is running.
                    if (!isLoading && currentPage < totalPages) {
                        if (lastVisibleItemPosition >= totalItemCount - 5) { // Load 5 row pehle
                            // The page is raised before the fetch so the URL carries the new
                            // number; onWinHistoryError lowers it again if that request fails.
                            currentPage++;
                            fetchWinHistory();
                        }
                    }
                }
            }
        });

        // Initial Data Load
        fetchWinHistory();
    }

    /**
     * Returns at once while a request is in flight; otherwise marks loading and sends a GET for
     * currentPage with limit 50 and selectedDate.
     */
    public void fetchWinHistory() {
        if (isLoading) return;
        isLoading = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        String url = "https://app-server.example/api/get_bid_history.php?mobile=" + sessionManager.getMobile() +
                "&api_token=" + sessionManager.getApiToken() +
                "&page=" + currentPage + "&limit=50&date=" + selectedDate;

        AppJsonObjectRequest request = new AppJsonObjectRequest(
                Request.Method.GET, url, null,
                this::onWinHistoryResponse,
                this::onWinHistoryError
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GameWinHistoryActivity.this.getApplicationContext());
            }
        };
        // The tag lets onDateSet drop this request with cancelAll(this).
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    void onWinHistoryResponse(JSONObject response) {
        // Cleared first, so the fill check posted below and the scroll listener can ask for the
        // next page.
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        try {
            // A reply counts as good if either success or status is true.
            if (response.optBoolean("success", false) || response.optBoolean("status", false)) {
                // A missing total_pages counts as 1, which stops any further paging.
                totalPages = response.optInt("total_pages", 1);
                // A reply with no data array throws here and ends in the parse-error toast below.
                JSONArray dataArray = response.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);

                    String displayStatus = obj.optString("display_status", "PENDING");

                    // SIRF WIN HISTORY FILTER
                    if (displayStatus.toUpperCase().contains("WIN")) {
                        String winAmount = obj.optString("win_amount", "0");

                        // The bet amount gets the rupee symbol, the session is upper-cased and the
                        // status is always "WIN"; if full_date is missing, date and id are joined
                        // with a space.
                        BidHistoryModel model = new BidHistoryModel(
                                obj.optString("game_name", "N/A"),
                                obj.optString("bet_number", "N/A"),
                                getString(R.string.rupee_symbol) + obj.optString("bet_amount", "0"),
                                obj.optString("session", "N/A").toUpperCase(),
                                obj.optString("bet_type", "N/A"),
                                obj.optString("full_date", obj.optString("date", "") + " " + obj.optString("id", "")),
                                "WIN",
                                winAmount
                        );
                        // Rows are appended so pages accumulate. Only a date change clears the list.
                        winList.add(model);
                    }
                }

                adapter.notifyDataSetChanged();

                // Pages with few wins leave the list too short to scroll, so the next page is asked for
                // at once, until the list fills the screen or the pages run out
                rvHistory.post(() -> {
                    // canScrollVertically(1) is false when the list cannot move further down,
                    // which means the rows do not yet fill the screen.
                    if (!isLoading && currentPage < totalPages && !rvHistory.canScrollVertically(1)) {
                        currentPage++;
                        fetchWinHistory();
                    }
                });
                // Shown once the last page is in and no page yielded a win after filtering.
                if (winList.isEmpty() && currentPage >= totalPages) {
                    Toast.makeText(this, getString(R.string.err_no_win_history_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A failed reply shows the server's message and leaves the rows already loaded in
                // place.
                Toast.makeText(this, response.optString("message", getString(R.string.no_history_found)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.parse_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: if page 3 fails, currentPage drops back to 2, so the next trigger raises it to 3
     * again; a failed page 1 stays at 1.
     */
    void onWinHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    /**
     * The picker always opens on today's date, not on selectedDate.
     */
    private void showDatePicker() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDispatcher(this, 3), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * month arrives zero-based, which is what Calendar.set expects, so it is passed on unchanged.
     */
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(calendar.getTime());

        // Text update karo
        tvSelectedDate.setText(getString(R.string.date_format, selectedDate));

        // Reset and fetch
        currentPage = 1;
        // The old date's rows are cleared before the new fetch, so rows from two dates never mix.
        winList.clear();
        adapter.notifyDataSetChanged();
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // A cancelled Volley request delivers no callback, so isLoading would stay true and
        // fetchWinHistory would return at once unless it is reset here.
        isLoading = false;
        fetchWinHistory();
    }
}
