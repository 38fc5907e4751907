/*
 * Checks ChartsActivity's three tabs and GameRateActivity against the StandIn server.
 * HistoryTest.rows flattens each chart row into pipe-joined fields starting with a date.
 * chartShows waits for at least 89 rows and matches every one against its tab's pattern. One test
 * lets the minute turn before reading the starline tab, then compares its rows with the chart API
 * and its slot names with StarlineActivity's times. Another opens the screen by extras on a chosen
 * market and tab.
 */
package com.norvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The charts' three tabs with their markets and rows, and the game rates. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Lists the spinner's entries as strings, in their order.
     */
    private static List<String> markets(ChartsActivity a) {
        Spinner spinner = a.findViewById(R.id.spinnerMarket);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) names.add(String.valueOf(spinner.getItemAtPosition(i)));
        return names;
    }

    private static List<String> rows(ChartsActivity a) {
        return HistoryTest.rows(a, R.id.rvCharts);
    }

    /** Waits until the chart shows rows, all of this form. */
    private static void chartShows(ChartsActivity a, String row) throws Exception {
        // 89 rows is the floor taken as a filled chart; the API requests elsewhere ask for 90
        // days.
        StandIn.waitFor(() -> rows(a).size() >= 89);
        // Every row must be a yyyy-MM-dd date, a pipe and the tab's pattern; e.g. on the first
        // tab, a three-digit panna, a digit followed by a digit or a star, then three digits or
        // three stars.
        for (String r : rows(a)) assertTrue(r, r.matches("\\d{4}-\\d\\d-\\d\\d\\|" + row));
    }

    private static void tab(ChartsActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(tab).select();
    }

    @Test
    public void eachTabListsItsMarketsAndTheChosenMarketsRows() throws Exception {
        StandIn.loggedIn(0);
        ChartsActivity a = StandIn.start(ChartsActivity.class, null);
        chartShows(a, "\\d{3}\\|\\d[\\d*]\\|(\\d{3}|\\*{3})\\|");
        assertEquals(List.of("SUNRISE", "NOON STAR", "EVENING GOLD", "NIGHT ROYAL", "MORNING PEARL"), markets(a));

        tab(a, 1);
        StandIn.waitFor(() -> markets(a).size() == 6);
        chartShows(a, "\\d{3}\\|\\d\\|\\|");
        // The starline tab lists six slots named by time, e.g. STARLINE 10:00 AM.
        for (String name : markets(a)) assertTrue(name, name.matches("STARLINE \\d\\d:\\d\\d [AP]M"));

        tab(a, 2);
        StandIn.waitFor(() -> markets(a).size() == 4);
        // Gali rows hold only a two-digit result between empty fields.
        chartShows(a, "\\|\\d\\d\\|\\|");
        assertEquals(List.of("GALI MORNING", "DISAWAR DAY", "GALI NIGHT", "DISAWAR LATE"), markets(a));
    }

    @Test
    public void aStarlineSlotKeepsItsNameAndChartWhenTheMinuteTurns() throws Exception {
        StandIn.loggedIn(0);
        Home home = StandIn.start(Home.class, null);
        StandIn.click(home, R.id.btnCharts);
        ChartsActivity a = StandIn.start(ChartsActivity.class, StandIn.nextStarted(home));
        StandIn.waitFor(() -> rows(a).size() >= 89);
        int minute = LocalTime.now().getMinute();
        // Waits for the minute to change after the chart first loads, so the starline tab is read
        // only after the clock has moved on.
        StandIn.waitFor(() -> LocalTime.now().getMinute() != minute);

        tab(a, 1);
        String slot = String.valueOf(((Spinner) a.findViewById(R.id.spinnerMarket)).getSelectedItem());
        // Spaces in the slot name are sent as %20 in the query.
        JSONArray chart = StandIn.call("https://charts-api.example/api/get_charts.php?type=starline&game_name="
                + slot.replace(" ", "%20") + "&days=90").getJSONArray("data");
        StandIn.waitFor(() -> rows(a).size() == chart.length());
        for (int i = 0; i < chart.length(); i++) {
            JSONObject day = chart.getJSONObject(i);
            // Each row is date, panna and digit, followed by two empty fields.
            assertEquals(day.getString("date") + "|" + day.getString("panna") + "|" + day.getString("digit") + "||", rows(a).get(i));
        }

        StarlineActivity list = StarlineTest.starline();
        List<String> times = new ArrayList<>();
        // The six times on StarlineActivity, each prefixed with STARLINE, must equal the tab's
        // slot names in order.
        for (int i = 0; i < 6; i++) times.add("STARLINE " + StandIn.text(StandIn.row(list, R.id.rvTimeSlots, 6, i), R.id.tvTime));
        assertEquals(markets(a), times);
    }

    @Test
    public void aMarketsChartButtonOpensItAndOneWithoutResultsHasNoData() throws Exception {
        StandIn.loggedIn(0);
        // The market_name and selected_tab extras open the chart on that market within that tab.
        ChartsActivity gali = StandIn.start(ChartsActivity.class,
                new Intent().putExtra("market_name", "GALI NIGHT").putExtra("selected_tab", 2));
        chartShows(gali, "\\|\\d\\d\\|\\|");
        assertEquals("GALI NIGHT", ((Spinner) gali.findViewById(R.id.spinnerMarket)).getSelectedItem());
        JSONArray chart = StandIn.call("https://charts-api.example/api/get_charts.php?type=gali&game_name=GALI%20NIGHT&days=90")
                .getJSONArray("data");
        // The first row must match the API's first day: date, an empty panna field, then the
        // digit.
        assertEquals(chart.getJSONObject(0).getString("date") + "||" + chart.getJSONObject(0).getString("digit") + "||",
                rows(gali).get(0));

        ChartsActivity none = StandIn.start(ChartsActivity.class,
                new Intent().putExtra("market_name", "NIGHT ROYAL").putExtra("selected_tab", 0));
        // NIGHT ROYAL has no results, so the screen shows the No data found toast and lists no
        // rows while keeping that market selected.
        StandIn.waitForToast("No data found");
        assertEquals("NIGHT ROYAL", ((Spinner) none.findViewById(R.id.spinnerMarket)).getSelectedItem());
        assertEquals(0, rows(none).size());
    }

    @Test
    public void gameRatesShowTheThreeLists() throws Exception {
        StandIn.loggedIn(0);
        GameRateActivity a = StandIn.start(GameRateActivity.class, null);
        int[] ids = {R.id.rateSingleDigit, R.id.rateJodiDigit, R.id.rateSinglePanna, R.id.rateDoublePanna,
                R.id.rateTriplePanna, R.id.rateHalfSangam, R.id.rateFullSangam, R.id.rateStarlineSingle,
                R.id.rateStarlineSinglePanna, R.id.rateStarlineDoublePanna, R.id.rateStarlineTriplePanna,
                R.id.rateGaliSingle, R.id.rateGaliJodi};
        // Waits until the last rate, Gali jodi, no longer shows la_dash, taken here as all rates
        // having loaded.
        StandIn.waitFor(() -> !((TextView) a.findViewById(ids[12]).findViewById(R.id.tvRateValue)).getText().toString()
                .equals(a.getString(R.string.la_dash)));
        List<String> shown = new ArrayList<>();
        // Each entry joins the type label and the value label of one rate row.
        for (int id : ids) {
            shown.add(((TextView) a.findViewById(id).findViewById(R.id.tvRateType)).getText() + " "
                    + ((TextView) a.findViewById(id).findViewById(R.id.tvRateValue)).getText());
        }
        // The starline rates repeat the main single and panna rates, and the Gali rates repeat
        // single and jodi.
        assertEquals(List.of("SINGLE DIGIT 10 KA 95", "JODI DIGIT 10 KA 950", "SINGLE PANNA 10 KA 1500",
                "DOUBLE PANNA 10 KA 3000", "TRIPLE PANNA 10 KA 10000", "HALF SANGAM 10 KA 15000", "FULL SANGAM 10 KA 150000",
                "SINGLE DIGIT 10 KA 95", "SINGLE PANNA 10 KA 1500", "DOUBLE PANNA 10 KA 3000", "TRIPLE PANNA 10 KA 10000",
                "SINGLE DIGIT 10 KA 95", "JODI DIGIT 10 KA 950"), shown);
    }
}
