package com.norvofen.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the authentication headers for API calls:
 * the Bearer token and X-Api-Token when a token is stored, and X-User-Mobile when a mobile is stored.
 */
public final class ApiHeaders {

    private ApiHeaders() {}

    /**
     * A new map is built on each call. It is empty when neither token nor mobile is stored, and a
     * stored token is sent twice, as Bearer and as X-Api-Token.
     */
    public static Map<String, String> auth(Context context) {
        Map<String, String> headers = new HashMap<>();
        SessionManager session = new SessionManager(context);
        String token = session.getApiToken();
        String mobile = session.getMobile();
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
            headers.put("X-Api-Token", token);
        }
        if (mobile != null && !mobile.isEmpty()) {
            headers.put("X-User-Mobile", mobile);
        }
        return headers;
    }
}
