/*
 * Groups small null-safe helpers used by the bid screens, plus a Volley listener whose callbacks
 * do nothing. The string helpers treat null as an empty string, and the view helpers skip null
 * views. addBetPoints adds one bet's points to a running total, so the screens call it once per
 * bid while they loop over their bet lists.
 */
package com.norvofen.app;

import android.app.Dialog;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public class BidUiHelpers {

    /** Another name for UiStringHelpers; its static helpers are reached through this field. */
    public static final UiStringHelpers uiStringHelpers = new UiStringHelpers();

    /** Volley listener that ignores both responses and errors. */
    public static class NoOpVolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
        public final int id;

        public NoOpVolleyListener(int id) {
            this.id = id;
        }

        @Override
        public void onErrorResponse(VolleyError error) {}

        @Override
        public void onResponse(T response) {}
    }

    /** Null-safe helpers shared by the bid screens. */
    public static class UiStringHelpers {

        /**
         * A null string gives an empty builder rather than an exception.
         */
        public static StringBuilder toStringBuilder(String s) {
            return new StringBuilder(s == null ? "" : s);
        }

        /**
         * With no builder this is plain concatenation. Otherwise both parts are appended to sb,
         * which changes it, and its whole content is returned. For example, sb holding "x" with a
         * = "y" and b = null returns "xy", and sb now holds "xy".
         */
        public static String appendStrings(StringBuilder sb, String a, String b) {
            String sa = a == null ? "" : a;
            String sb2 = b == null ? "" : b;
            return sb == null ? (sa + sb2) : sb.append(sa).append(sb2).toString();
        }

        /**
         * A null field or null text gives "". Surrounding whitespace is removed, so "  25 "
         * becomes "25" and "   " becomes "".
         */
        public static String getTrimmedText(EditText et) {
            return et != null && et.getText() != null ? et.getText().toString().trim() : "";
        }

        /**
         * Only the window is used, and a null window leaves the size unchanged.
         */
        public static void setDialogWindowSize(int orientation, Window window, Dialog dialog, int width, int height) {
            if (window != null) window.setLayout(width, height);
        }

        /**
         * Adds only when obj is a BetModel whose points parse as an int. Anything else leaves the
         * total as it was: total 20 with points "10" gives 30, and with points "abc" it stays 20.
         */
        public static int addBetPoints(Object obj, int currentTotal) {
            if (obj instanceof BetModel) {
                try {
                    return currentTotal + Integer.parseInt(((BetModel) obj).getPoints());
                } catch (Exception ignore) { /* fall through */ }
            }
            return currentTotal;
        }

        /**
         * Does nothing if either argument is null; an empty list shows "0".
         */
        public static void showListCount(List<?> list, TextView tv) {
            if (tv != null && list != null) tv.setText(String.valueOf(list.size()));
        }

        /**
         * Null parts count as empty, so (null, "b") gives "b".
         */
        public static String concatStrings(String a, String b) {
            return (a == null ? "" : a) + (b == null ? "" : b);
        }

        public static String concatThreeStrings(String a, String b, String c) {
            return (a == null ? "" : a) + (b == null ? "" : b) + (c == null ? "" : c);
        }
    }
}
