/*
 * Lists the user's winning Starline bids for one chosen day, fetched page by page from the history
 * endpoint. The scroll listener, the date picker and the response handlers share currentPage,
 * totalPages and isLoading, so fetchWinHistory starts no new page while one is loading. Each
 * response appends only win rows to winList, which BidHistoryAdapter shows. Choosing a date clears
 * the list, cancels requests tagged with this activity and starts again from page 1. A failed page
 * steps currentPage back so that page is asked for again.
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

public class StarlineWinHistoryActivity extends BaseActivity {

    private static final String API_URL = "https://bets.example/api/get_starline_history.php";

    private RecyclerView rvHistory;
    private SessionManager sessionManager;
    private ProgressBar progressBar;
    private BidHistoryAdapter adapter;
    private List<BidHistoryModel> winList;

    private TextView tvSelectedDate;
    private Button btnSelectDate;
    /**
     * Holds the day as yyyy-MM-dd, starts as today, and is sent as the date parameter.
     */
    private String selectedDate = "";
    /**
     * 1-based index of the last page asked for; totalPages comes from the server's total_pages.
     */
    private int currentPage = 1;
    private int totalPages  = 1;
    /**
     * True from the moment a page is requested until its response or error arrives.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_bid_history);

        sessionManager = new SessionManager(this);
        rvHistory     = findViewById(R.id.rvBidHistory);
        progressBar   = findViewById(R.id.progressBar);
        tvSelectedDate = findViewById(R.id.tvSelectedDate);
        btnSelectDate  = findViewById(R.id.btnSelectDate);

        ImageView ivBack = findViewById(R.id.ivBack);
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        SimpleDateFormat sdfToday = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdfToday.format(Calendar.getInstance().getTime());
        tvSelectedDate.setText(getString(R.string.date_today_format, selectedDate));

        btnSelectDate.setOnClickListener(v -> showDatePicker());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvHistory.setLayoutManager(layoutManager);

        winList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, winList);
        rvHistory.setAdapter(adapter);

        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can load more. The next page is fetched once the last
                // visible row is within five of the end; with 50 rows, reaching row 45 triggers
                // it.
                if (dy > 0) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem  = layoutManager.findLastVisibleItemPosition();

                    if (!isLoading && currentPage < totalPages) {
                        if (lastVisibleItem >= totalItemCount - 5) {
                            // currentPage is raised before the call, so the request asks for the
                            // new page; onWinHistoryError lowers it again if the request fails.
                            currentPage++;
                            fetchWinHistory();
                        }
                    }
                }
            }
        });

        // Loads page 1 for today.
        fetchWinHistory();
    }

    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                this::onDateSet,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar selectedCal = Calendar.getInstance();
        // DatePicker months start at 0, as Calendar months do, so the values pass straight
        // through.
        selectedCal.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        selectedDate = sdf.format(selectedCal.getTime());

        tvSelectedDate.setText(getString(R.string.date_format, selectedDate));

        // The reset must come before fetchWinHistory, so that page 1 of the new date loads into an
        // empty list.
        currentPage = 1;
        winList.clear();
        adapter.notifyDataSetChanged();
        // A page of the old date still in flight is dropped, so the new date is asked for at once
        ApiQueue.of(this).cancelAll(this);
        // Volley delivers neither a response nor an error for a cancelled request. Without this
        // reset, isLoading would stay true and block every later fetch.
        isLoading = false;
        fetchWinHistory();
    }

    public void fetchWinHistory() {
        // Returns at once while a page is loading, so the scroll listener and the auto-fill check
        // cannot send the same page twice.
        if (isLoading) return;
        isLoading = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        RequestQueue queue = ApiQueue.of(this);
        // The query string carries the mobile number, token, page, a page size of 50 and the date;
        // the token is also sent as a bearer header below.
        String url = API_URL + "?mobile=" + sessionManager.getMobile()
                + "&api_token=" + sessionManager.getApiToken()
                + "&page="  + currentPage
                + "&limit=50"
                + "&date="  + selectedDate;

        AppJsonObjectRequest request =
                new AppJsonObjectRequest(Request.Method.GET, url, null,
                    this::onWinHistoryResponse,
                    this::onWinHistoryError) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                    return headers;
                }
            };
        // The tag lets onDateSet cancel this request with cancelAll(this).
        request.setTag(this);
        queue.add(request);
    }

    void onWinHistoryResponse(JSONObject response) {
        // Cleared first, so the auto-fill check below is allowed to fetch again.
        isLoading = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // The response is accepted when either status or success is true. Otherwise the server
            // message is shown, and neither totalPages nor the list changes.
            if (!response.optBoolean("status", false) && !response.optBoolean("success", false)) {
                Toast.makeText(this, response.optString("message", getString(R.string.err_fetching_history)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A missing total_pages counts as 1, which stops further paging.
            totalPages = response.optInt("total_pages", 1);
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                // Only winning bids are shown here
                if (item.optString("display_status", item.optString("status", "PENDING")).toUpperCase()
                        .contains("WIN")) {
                    String gameName = item.optString("game_name", "STARLINE");
                    String betNumber = item.optString("bet_number", "");
                    // The number is taken from bet_number, then digit, then panna, and the text
                    // "null" is treated as empty. For example, bet_number "" with digit "5" gives
                    // 5, and bet_number "null" with digit "" and panna "128" gives 128. A present
                    // but empty panna leaves "-".
                    if (betNumber.isEmpty() || betNumber.equals("null")) {
                        betNumber = item.optString("digit", "");
                    }
                    boolean noNumber = betNumber.isEmpty();
                    String number = "-";
                    if (noNumber || betNumber.equals("null")) {
                        betNumber = item.optString("panna", "-");
                    }
                    if (!betNumber.isEmpty()) {
                        number = betNumber;
                    }
                    String betType = item.optString("bet_type", item.optString("bid_type", "N/A"));
                    // The amount comes from bet_amount or else points, and win_amount defaults to
                    // 0. Without full_date, the date text is date, a space and the id.
                    winList.add(new BidHistoryModel(gameName, number,
                            item.optString("bet_amount", item.optString("points", "0")), "---", betType,
                            item.optString("full_date",
                                    item.optString("date", "") + " " + item.optString("id", "")), "WIN",
                            item.optString("win_amount", "0")));
                }
            }
            adapter.notifyDataSetChanged();
            // Pages with few wins leave the list too short to scroll, so the next page is asked for
            // at once, until the list fills the screen or the pages run out
            rvHistory.post(() -> {
                // Posted so the check runs after the new rows are laid out. canScrollVertically(1)
                // is false when the list cannot scroll any further down.
                if (!isLoading && currentPage < totalPages && !rvHistory.canScrollVertically(1)) {
                    currentPage++;
                    fetchWinHistory();
                }
            });
            // The empty notice is shown once the last page is in and no win was found.
            if (winList.isEmpty() && currentPage >= totalPages) {
                Toast.makeText(this, getString(R.string.err_no_win_history_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A malformed response, such as one without a data array, ends here with a toast.
            Toast.makeText(this, getString(R.string.err_data_parse), Toast.LENGTH_SHORT).show();
        }
    }

    void onWinHistoryError(VolleyError error) {
        isLoading = false;
        // The failed page is asked for again on the next scroll
        if (currentPage > 1) currentPage--;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApiError.message(error, getString(R.string.err_network_retry)), Toast.LENGTH_SHORT).show();
    }
}
