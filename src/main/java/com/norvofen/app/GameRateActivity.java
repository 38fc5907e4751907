/*
 * Loads game payout rates with an authenticated GET and writes them into fixed rate rows on
 * screen. onCreate starts the request, and both the success and error callbacks hide the progress
 * bar. The response's rates object is split into main, starline and gali arrays, and the items of
 * each fill the given view ids in order.
 */
package com.norvofen.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRateActivity extends BaseActivity {

    private ProgressBar progressBar;

    public void onBackClicked(View v) { finish(); }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_game_rate);
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        fetchRatesFromServer();
    }

    private void fetchRatesFromServer() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = ApiQueue.of(this);

        AppJsonObjectRequest req = new AppJsonObjectRequest(
                Request.Method.GET, "https://backend.example/api/get_game_rates.php", null,
                this::onRatesResponse,
                this::onRatesError) {
            // Auth headers are built per request from the current session by ApiHeaders.auth.
            @Override public Map<String, String> getHeaders() {
                return ApiHeaders.auth(GameRateActivity.this);
            }
        };

        queue.add(req);
    }

    public void onRatesResponse(JSONObject obj) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        try {
            // Either flag counts as success; if neither is true, the response is ignored with no
            // message.
            if (obj.optBoolean("status", false) ||
                obj.optBoolean("success", false)) {

                // getJSONObject and getJSONArray throw when a key is missing, which reaches the
                // catch and shows the parse-error toast. Any category filled before the failure
                // stays on screen.
                JSONObject root  = obj.getJSONObject("rates");

                updateCategoryRates(root.getJSONArray("main"),
                    R.id.rateSingleDigit, R.id.rateJodiDigit,
                    R.id.rateSinglePanna, R.id.rateDoublePanna,
                    R.id.rateTriplePanna, R.id.rateHalfSangam,
                    R.id.rateFullSangam);

                updateCategoryRates(root.getJSONArray("starline"),
                    R.id.rateStarlineSingle,
                    R.id.rateStarlineSinglePanna,
                    R.id.rateStarlineDoublePanna,
                    R.id.rateStarlineTriplePanna);

                updateCategoryRates(root.getJSONArray("gali"),
                    R.id.rateGaliSingle, R.id.rateGaliJodi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,
                getString(R.string.err_parse_error_msg, e.getMessage()),
                Toast.LENGTH_SHORT).show();
        }
    }

    public void onRatesError(VolleyError e) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        // ApiError.message turns the Volley error into text, with the load-failed string as its
        // fallback.
        Toast.makeText(this, ApiError.message(e, getString(R.string.failed_load_markets)), Toast.LENGTH_SHORT).show();
    }

    private void setupRate(int viewId, String type, String value) {
        View v = findViewById(viewId);
        // A missing row view is skipped, so a layout without some rate row still loads the rest.
        if (v == null) return;
        TextView tvType  = v.findViewById(R.id.tvRateType);
        TextView tvValue = v.findViewById(R.id.tvRateValue);
        if (tvType  != null) tvType.setText(type);
        if (tvValue != null) tvValue.setText(value);
    }

    /**
     * Pairs items with view ids by index and stops at the shorter of the two. A three-item gali
     * array fills only the two gali rows, and a one-item array leaves the second row as it was.
     */
    private void updateCategoryRates(JSONArray array, int... ids) throws JSONException {
        for (int i = 0; i < array.length() && i < ids.length; i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing name shows N/A; toUpperCase uses the default locale.
            String label   = item.optString("name", "N/A").toUpperCase();
            // Prefers display, then display_text, then N/A.
            String display = item.optString("display", item.optString("display_text", "N/A"));
            setupRate(ids[i], label, display);
        }
    }
}
