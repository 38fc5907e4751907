/*
 * Shows the user's Gali Disawar bids for one chosen date and loads them a page at a time as the
 * list is scrolled. currentPage, totalPages and isLoading link the scroll listener, the fetch, and
 * the response and error handlers. Scrolling near the end moves to the next page and fetches it,
 * responses append rows and update totalPages, and an error moves the page back. Picking a date
 * clears the list, returns to page 1, cancels requests tagged with this activity, and fetches
 * again.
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
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GaliDisawarBidHistoryActivity extends BaseActivity {

    private RecyclerView rvBidHistory;
    private ProgressBar progressBar;
    private TextView tvSelectedDate;
    private Button btnSelectDate;
    private BidHistoryAdapter adapter;
    private List<BidHistoryModel> bidList;
    private SessionManager sessionManager;
    /**
     * Held as yyyy-MM-dd and set to today before the first fetch, so the first request always
     * carries a date.
     */
    private String selectedDate = "";
    /**
     * 1-based page number, read into the URL when fetchBidHistory builds it.
     */
    private int currentPage = 1;
    /**
     * Comes from the server's total_pages, and the scroll listener stops asking once currentPage
     * reaches it.
     */
    private int totalPages = 1;
    /**
     * Stays true while a request is in flight, so overlapping scroll events cannot send the same
     * page twice.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar_bid_history);

        sessionManager = new SessionManager(this);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        btnSelectDate = findViewById(R.id.btnSelectDate);

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        // Setup Date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Locale.US keeps the digits and the format the same whatever the device locale is.
        selectedDate = sdf.format(Calendar.getInstance().getTime());
        tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));

        btnSelectDate.setOnClickListener(v -> showDatePicker());

        // Setup RecyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvBidHistory.setLayoutManager(linearLayoutManager);
        rvBidHistory.setHasFixedSize(false);

        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);

        // Pagination Scroll Listener
        rvBidHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger a load, so scrolling back up never
                // fetches.
                if (dy > 0) {
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                    if (!isLoading && currentPage < totalPages) {
                        // Loads when the last visible row is within 5 of the end: with 50 rows,
                        // position 45 gives 50 >= 50 and loads the next page, while position 44
                        // gives 49 and does not.
                        if ((lastVisibleItemPosition + 5) >= totalItemCount) {
                            // The page is raised before the fetch because the URL reads
                            // currentPage, and onBidHistoryError lowers it again if the request
                            // fails.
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
        // onDateSet clears this flag on purpose so a new date is not blocked by a cancelled
        // request.
        if (isLoading) return;
        isLoading = true;

        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        
        RequestQueue queue = ApiQueue.of(this);
        // The page and date are read when the URL is built, so callers must set currentPage and
        // selectedDate first, and each page asks for at most 50 rows.
        String url = "https://api.example/api/get_gali_disawar_history.php" + "?mobile=" + sessionManager.getMobile() +
                "&api_token=" + sessionManager.getApiToken() +
                "&page=" + currentPage + "&limit=50&date=" + selectedDate;

        AppJsonObjectRequest jsonObjectRequest = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onBidHistoryResponse,
                this::onBidHistoryError) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GaliDisawarBidHistoryActivity.this.getApplicationContext());
            }
        };

        // The tag lets cancelAll(this) in onDateSet drop this request when the date changes.
        jsonObjectRequest.setTag(this);

        queue.add(jsonObjectRequest);
    }

    public void onBidHistoryResponse(JSONObject response) {
        // The flag is cleared before parsing, so a page that fails to parse still lets the next
        // scroll fetch.
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            if (response.optBoolean("success") || response.optBoolean("status")) {
                // If total_pages is absent it counts as 1, which stops any further paging.
                totalPages = response.optInt("total_pages", 1);
                JSONArray dataArray = response.getJSONArray("data");

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject obj = dataArray.getJSONObject(i);

                    String gameName = obj.optString("game_name", "GALI/DISAWAR");
                    // Each field tries its main key first, then an older key, then a default:
                    // bet_number, then digit, then "N/A".
                    String betNumber = obj.optString("bet_number", obj.optString("digit", "N/A"));
                    String betAmount = obj.optString("bet_amount", obj.optString("points", "0"));
                    String session = obj.optString("session", "N/A").toUpperCase();
                    String betType = obj.optString("bet_type", "N/A");
                    // The date and the id are joined with a space, so if both are missing the text
                    // is a single space.
                    String date = obj.optString("date", "") + " " + obj.optString("id", "");
                    // display_status is preferred over status and is upper-cased, so a missing
                    // pair shows "PENDING".
                    String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                    String win = obj.optString("win_amount", "0");

                    BidHistoryModel model = new BidHistoryModel(gameName, betNumber, betAmount, session, betType, date, status, win);
                    // Rows are appended, not replaced, so pages build up, and only onDateSet
                    // empties the list.
                    this.bidList.add(model);
                }
                this.adapter.notifyDataSetChanged();

                // The toast shows only when nothing has loaded at all, so an empty later page
                // shows nothing.
                if (this.bidList.isEmpty()) {
                    Toast.makeText(this, getString(R.string.no_history_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                String msg = response.optString("message", getString(R.string.no_history_found));
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.err_parsing_history), Toast.LENGTH_SHORT).show();
        }
    }

    public void onBidHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_fetching_history)), Toast.LENGTH_SHORT).show();
    }

    private void showDatePicker() {
        // The picker always opens on today, not on the date already chosen.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                this::onDateSet, year, month, day);
        datePickerDialog.show();
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedCal = Calendar.getInstance();
        // DatePickerDialog gives a zero-based month, which is what Calendar.set expects, so it is
        // passed on unchanged.
        selectedCal.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(selectedCal.getTime());

        // Update UI text
        String today = sdf.format(Calendar.getInstance().getTime());
        // Comparing the two formatted strings decides whether the label uses the "today" wording.
        if (selectedDate.equals(today)) {
            tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));
        } else {
            tvSelectedDate.setText(getString(R.string.date_format, selectedDate));
        }

        // Refresh API call with new date
        bidList.clear();
        // The old date's rows are removed before page 1 loads, so they never mix with the new
        // date's rows.
        adapter.notifyDataSetChanged();
        currentPage = 1;
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // Volley does not deliver callbacks for cancelled requests, so without this reset the
        // guard in fetchBidHistory would block the new fetch for good.
        isLoading = false;
        fetchBidHistory();
    }
}
