/*
 * Parses a Volley reply into a JSONObject after cleaning its text. A leading byte-order mark is
 * dropped, anything before the first '{' is cut off, and the rest is trimmed and parsed. The two
 * constructors only pass their arguments on to JsonObjectRequest.
 */
package com.norvofen.app;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonObjectRequest that tolerates a BOM, stray text or whitespace before the JSON body.
 */
public class AppJsonObjectRequest extends JsonObjectRequest {

    public AppJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public AppJsonObjectRequest(String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always read as UTF-8, whatever charset the response headers name.
            String jsonString = new String(response.data, "UTF-8");

            // Remove UTF-8 BOM if present
            if (jsonString.startsWith("\uFEFF")) {
                jsonString = jsonString.substring(1);
            }

            // Find the start of actual JSON object
            int objIndex = jsonString.indexOf('{');
            if (objIndex != -1) {
                jsonString = jsonString.substring(objIndex);
            }

            jsonString = jsonString.trim();
            JSONObject jsonObject = new JSONObject(jsonString);
            // Cache metadata is taken from the response headers, as for any Volley request.
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException je) {
            // Any parse failure reaches the error listener as a ParseError instead of a success.
            return Response.error(new ParseError(je));
        }
    }
}
