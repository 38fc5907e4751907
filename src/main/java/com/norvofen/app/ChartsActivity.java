/*
 * Shows a history chart for one market at a time, grouped into three tabs that each have their own
 * market list. onCreate wires the tab listener and spinner, then sends three GET requests that
 * fetch the market names in parallel; each response refills its list and refreshes the screen only
 * if its tab is current. updateUIForTab sets the column headers, fills the spinner and picks a
 * market, which reaches loadDataForSelection either directly or through the spinner listener. That
 * method clears the rows, cancels earlier chart requests tagged with this activity, and sends one
 * chart request whose handler replaces the rows shown by the shared adapter.
 */
package com.norvofen.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartsActivity extends BaseActivity {

    private TabLayout tabLayout;
    private View cardSpinner;
    private Spinner spinnerMarket;
    private RecyclerView rvCharts;
    private ChartsAdapter adapter;
    private List<ChartModel> list;
    private SessionManager sessionManager;
    private ProgressBar progressBar;

    /**
     * Column headers above the rows; updateUIForTab shows four, three or two of them depending on
     * the tab.
     */
    private TextView header1, header2, header3, header4;

    /**
     * Current tab index: 0 for main, 1 for starline, and any other value takes the gali branch in
     * the load and UI methods.
     */
    private int selectedTab = 0;
    /**
     * Market names per tab, filled by the three list responses and copied into the spinner by
     * updateUIForTab.
     */
    private List<String> mainMarkets, starlineMarkets, galiMarkets;
    private ArrayAdapter<String> spinnerAdapter;

    private void fetchGaliMarkets() {
        String url = "https://charts-api.example/api/get_gali_disawar.php";

        // The empty error listener drops failures of this list request, so the gali list stays as
        // it was.
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onGaliMarketsResponse,
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for headers when the request is performed, so the token is read then
                // rather than when the request is built.
                return authHeaders();
            }
        };

        ApiQueue.of(this).add(request);
    }

    public Map<String, String> authHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        String token = sessionManager.getApiToken();
        // A null or empty token leaves the map empty, so the request goes out with no
        // Authorization header rather than a bare "Bearer ".
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        tabLayout = findViewById(R.id.tabLayout);
        cardSpinner = findViewById(R.id.cardSpinner);
        spinnerMarket = findViewById(R.id.spinnerMarket);
        rvCharts = findViewById(R.id.rvCharts);
        progressBar = findViewById(R.id.progressBar);
        header1 = findViewById(R.id.header1);
        header2 = findViewById(R.id.header2);
        header3 = findViewById(R.id.header3);
        header4 = findViewById(R.id.header4);

        sessionManager = new SessionManager(this);
        rvCharts.setLayoutManager(new LinearLayoutManager(this));

        mainMarkets = new ArrayList<>();
        starlineMarkets = new ArrayList<>();
        galiMarkets = new ArrayList<>();

        setupSpinner();
        setupTabLayout();

        // The adapter must exist before a tab is selected below, because selecting a tab fires the
        // listener and updateUIForTab calls adapter.setTabType.
        list = new ArrayList<>();
        adapter = new ChartsAdapter(list);
        rvCharts.setAdapter(adapter);

        selectedTab = getIntent().getIntExtra("selected_tab", 0);
        // Tab 0 is the default, so only a nonzero index below the tab count is selected. That runs
        // updateUIForTab while every market list is still empty, so it only clears the rows.
        if (selectedTab != 0 && selectedTab < tabLayout.getTabCount()) {
            TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
            if (tab != null) tab.select();
        }

        // The three list requests run concurrently and may return in any order; each handler
        // checks selectedTab, so only the current tab's list redraws the screen.
        fetchAllData();
    }

    private void fetchAllData() {
        fetchMainMarkets();
        fetchStarlineMarkets();
        fetchGaliMarkets();
    }

    private void fetchStarlineMarkets() {
        String url = "https://charts-api.example/api/get_starline.php";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onStarlineMarketsResponse,
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        ApiQueue.of(this).add(request);
    }

    private void fetchMainMarkets() {
        String url = "https://charts-api.example/api/get_main_games.php";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onMainMarketsResponse,
                error -> {}) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        ApiQueue.of(this).add(request);
    }

    public void onGaliMarketsResponse(JSONObject response) {
        try {
            // optBoolean gives false for a missing key, so the list is accepted if either "status"
            // or "success" is true. A missing "data" array or "name" field throws, and the
            // exception is only logged.
            if (response.optBoolean("status") || response.optBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                galiMarkets.clear();
                for (int i = 0; i < data.length(); i++) {
                    galiMarkets.add(data.getJSONObject(i).getString("name"));
                }
                // Lists that arrive for other tabs are stored quietly and shown when the user
                // switches to that tab.
                if (selectedTab == 2) updateUIForTab();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onMainMarketsResponse(JSONObject response) {
        try {
            // Unlike the other two lists, this uses getBoolean, so a response without "success"
            // throws JSONException, which is logged, and mainMarkets stays unchanged.
            if (response.getBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                mainMarkets.clear();
                for (int i = 0; i < data.length(); i++) {
                    mainMarkets.add(data.getJSONObject(i).getString("name"));
                }
                if (selectedTab == 0) updateUIForTab();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onStarlineMarketsResponse(JSONObject response) {
        try {
            if (response.optBoolean("status") || response.optBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                starlineMarkets.clear();
                for (int i = 0; i < data.length(); i++) {
                    // Starline entries with a missing or empty name are skipped rather than added
                    // as blank spinner items.
                    String name = data.getJSONObject(i).optString("name", "");
                    if (!name.isEmpty()) {
                        starlineMarkets.add(name);
                    }
                }
                if (selectedTab == 1) updateUIForTab();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setupSpinner() {
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>());
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMarket.setAdapter(spinnerAdapter);

        spinnerMarket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = spinnerAdapter.getItem(position);
                // Every selection, whether made by the user or by setSelection in updateUIForTab,
                // loads that market's chart.
                if (selected != null) loadDataForSelection(selected);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void setupTabLayout() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                // Only the index is stored here; updateUIForTab then rebuilds the headers and
                // spinner and starts a chart load if the tab has markets.
                selectedTab = tab.getPosition();
                updateUIForTab();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    public void loadDataForSelection(String name) {
        // Rows for the previous market are cleared at once, so they don't show while the new chart
        // loads.
        list.clear();
        adapter.notifyDataSetChanged();
        // A chart still in flight for the last choice is dropped, so its rows can't land here.
        ApiQueue.of(this).cancelAll(this);
        // The tab at call time decides which chart endpoint is used; any index other than 0 or 1
        // loads the gali chart.
        if (selectedTab == 0) loadMainChartData(name);
        else if (selectedTab == 1) loadStarlineChartData(name);
        else loadGaliChartData(name);
    }

    public void onMainChartResponse(JSONObject response) {
        // The progress bar is hidden before parsing, so it also goes away when "success" is false
        // or parsing throws.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // getBoolean throws if "success" is missing. That, or any missing date or panna field,
            // is caught and logged without any message to the user.
            if (response.getBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                list.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // Main rows fill all four ChartModel fields from date, open_panna, jodi and
                    // close_panna.
                    list.add(new ChartModel(obj.getString("date"), obj.getString("open_panna"), obj.getString("jodi"), obj.getString("close_panna")));
                }
                adapter.notifyDataSetChanged();
                // A successful reply with an empty data array gets a no-data toast; the cleared
                // list has already been redrawn.
                if (list.isEmpty()) showEmpty();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onMainChartError(VolleyError err) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        // The toast text comes from ApiError.message, which is given the error and the
        // network_error string.
        Toast.makeText(ChartsActivity.this, ApiError.message(err, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    public void onStarlineChartResponse(JSONObject response) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            if (response.optBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                list.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // Starline rows fall back to placeholders when a field is absent, "***" for
                    // panna and "*" for digit. The fourth field stays empty, matching tab 1, where
                    // header4 is hidden.
                    list.add(new ChartModel(obj.optString("date",""), obj.optString("panna","***"), obj.optString("digit","*"), ""));
                }
                adapter.notifyDataSetChanged();
                if (list.isEmpty()) showEmpty();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onStarlineChartError(VolleyError err) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(ChartsActivity.this, ApiError.message(err, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    public void onGaliChartResponse(JSONObject response) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            if (response.optBoolean("success")) {
                JSONArray data = response.getJSONArray("data");
                list.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    // Gali rows carry only a date and a digit, which defaults to "**"; the second
                    // and fourth fields stay empty, matching the two visible headers.
                    list.add(new ChartModel(obj.optString("date",""), "", obj.optString("digit","**"), ""));
                }
                adapter.notifyDataSetChanged();
                if (list.isEmpty()) showEmpty();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void onGaliChartError(VolleyError err) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        Toast.makeText(ChartsActivity.this, ApiError.message(err, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }

    private void loadStarlineChartData(String name) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // The market name is URL-encoded, so "A B" is sent as game_name=A%20B, and 90 days of
        // history are requested.
        String url = "https://charts-api.example/api/get_charts.php?type=starline&game_name=" + Uri.encode(name) + "&days=90";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onStarlineChartResponse,
                this::onStarlineChartError) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        // Tagging the request with the activity lets loadDataForSelection cancel it through
        // cancelAll(this); the market-list requests in this class set no tag.
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    private void loadMainChartData(String name) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://charts-api.example/api/get_charts.php?type=main&game_name=" + Uri.encode(name) + "&days=90";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onMainChartResponse,
                this::onMainChartError) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    private void loadGaliChartData(String name) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://charts-api.example/api/get_charts.php?type=gali&game_name=" + Uri.encode(name) + "&days=90";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                this::onGaliChartResponse,
                this::onGaliChartError) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }
        };
        request.setTag(this);
        ApiQueue.of(this).add(request);
    }

    private void showEmpty() {
        // Called only after a successful reply with no rows; request errors get their own toast.
        Toast.makeText(this, getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
    }

    public void updateUIForTab() {
        // The adapter receives the tab index on every call, including the calls made when the
        // current tab's list arrives.
        adapter.setTabType(selectedTab);
        cardSpinner.setVisibility(View.VISIBLE);
        List<String> targetList;
        if (selectedTab == 0) {
            header1.setText(getString(R.string.header_date));
            // Visibility is set back to VISIBLE here because the other tabs hide header2 or
            // header4.
            header2.setVisibility(View.VISIBLE);
            header2.setText(getString(R.string.header_open));
            header3.setText(getString(R.string.header_jodi));
            header4.setVisibility(View.VISIBLE);
            header4.setText(getString(R.string.header_close));
            targetList = mainMarkets;
        } else if (selectedTab == 1) {
            header1.setText(getString(R.string.header_date));
            header2.setVisibility(View.VISIBLE);
            header2.setText(getString(R.string.header_panna));
            header3.setText(getString(R.string.header_digit));
            header4.setVisibility(View.GONE);
            targetList = starlineMarkets;
        } else {
            header1.setText(getString(R.string.header_date));
            header2.setVisibility(View.GONE);
            header3.setText(getString(R.string.header_digit));
            header4.setVisibility(View.GONE);
            targetList = galiMarkets;
        }

        // The spinner is refilled from the tab's list on every call, so an empty list leaves it
        // empty.
        spinnerAdapter.clear();
        spinnerAdapter.addAll(targetList);
        spinnerAdapter.notifyDataSetChanged();

        if (!targetList.isEmpty()) {
            int indexToSelect = 0;
            // A market_name extra picks the initial market by a case-insensitive match. It is
            // removed only after a match, so an unmatched name stays for later calls, and once
            // matched, later calls start at index 0.
            String targetMarket = getIntent().getStringExtra("market_name");
            if (targetMarket != null) {
                for (int i = 0; i < targetList.size(); i++) {
                    if (targetList.get(i).equalsIgnoreCase(targetMarket)) {
                        indexToSelect = i;
                        getIntent().removeExtra("market_name");
                        break;
                    }
                }
            }
            // Spinner.setSelection to the position already selected fires no onItemSelected, so
            // that case loads the chart directly. For example, switching tabs with the spinner at
            // 0 and index 0 chosen calls loadDataForSelection here, while choosing index 3 goes
            // through the listener.
            if (spinnerMarket.getSelectedItemPosition() == indexToSelect) {
                loadDataForSelection(targetList.get(indexToSelect));
            } else {
                spinnerMarket.setSelection(indexToSelect);
            }
        } else {
            // With no markets for this tab, the previous rows are cleared, so another tab's chart
            // isn't left under these headers.
            list.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
