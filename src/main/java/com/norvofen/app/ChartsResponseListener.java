/*
 * Routes JSON replies and Volley errors for the charts screen to ChartsActivity handlers chosen by
 * chartType. Replies and errors use separate tables. Replies: 0 main markets, 2 main chart, 4 gali
 * markets, 5 starline chart, 7 starline markets, and any other value the gali chart. Errors: 1
 * gali chart, 3 main chart, and any other value the starline chart.
 */
package com.norvofen.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public final class ChartsResponseListener implements Response.Listener<JSONObject>,
        Response.ErrorListener {
    public final ChartsActivity activity;
    public final int chartType;

    public ChartsResponseListener(ChartsActivity activity, int chartType) {
        this.chartType = chartType;
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Example: a listener built with chartType 2 sends a reply to onMainChartResponse. Because
        // 2 has no error case, its failure goes to onStarlineChartError.
        switch (chartType) {
            case 1:
                activity.onGaliChartError(error);
                break;
            case 3:
                activity.onMainChartError(error);
                break;
            default:
                activity.onStarlineChartError(error);
                break;
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        switch (chartType) {
            case 0:
                activity.onMainMarketsResponse(response);
                break;
            case 2:
                activity.onMainChartResponse(response);
                break;
            case 4:
                activity.onGaliMarketsResponse(response);
                break;
            case 5:
                activity.onStarlineChartResponse(response);
                break;
            case 7:
                activity.onStarlineMarketsResponse(response);
                break;
            default:
                activity.onGaliChartResponse(response);
                break;
        }
    }
}
