/*
 * Turns a Volley failure into text for the user. When the error carries a response body, the body
 * is decoded as UTF-8 and its JSON "message" field is returned. A null error, no body, a body that
 * is not JSON, or an empty message all give the fallback. Example: {"message":"Invalid UTR"}
 * yields "Invalid UTR".
 */
package com.norvofen.app;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Extracts a readable message from a Volley error that may carry a JSON body. */
public final class ApiError {

    private ApiError() {}

    public static String message(VolleyError error, String fallback) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            try {
                String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                String msg = new JSONObject(body).optString("message", "");
                if (!msg.isEmpty()) return msg;
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }
}
