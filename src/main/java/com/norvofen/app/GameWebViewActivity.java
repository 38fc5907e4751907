/*
 * Opens a URL in a WebView and passes the signed-in user's token and mobile number to pages on the
 * app's own hosts, through query parameters, cookies, injected window globals and a JavaScript
 * bridge. isAppUrl decides which hosts count as the app's own. It is used when building the start
 * URL and on every page start and finish, where it sets appPageLoaded. The bridge getters read
 * that flag, so they return empty strings while a page from another host is loaded. Back presses
 * walk the WebView history before closing the activity.
 */
package com.norvofen.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class GameWebViewActivity extends BaseActivity {

    private WebView     webView;
    private ProgressBar progressBar;
    private String      userMobile = "";
    private String      userToken  = "";
    /**
     * volatile because JavascriptInterface methods run on a WebView background thread, while the
     * client callbacks set this flag on the UI thread.
     */
    private volatile boolean appPageLoaded = false;

    public void onBackClicked(View v) { finish(); }

    /**
     * Accepts only https URLs whose host is one of two base domains or a subdomain of one. The
     * leading dot in each suffix check stops a host that merely ends with the same letters from
     * matching. Returns false for null input or when the scheme or host is missing.
     */
    private static boolean isAppUrl(String u) {
        if (u == null) return false;
        Uri uri = Uri.parse(u);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || scheme == null) return false;
        if (!"https".equalsIgnoreCase(scheme)) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("backend.example") || host.endsWith(".backend.example")
                || host.equals("games.example") || host.endsWith(".games.example");
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_game_web_view);

        String url   = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        SessionManager sm = new SessionManager(this);
        // Missing session values become empty strings, so the later concatenation and isEmpty
        // checks need no null handling.
        userToken   = sm.getApiToken() != null ? sm.getApiToken() : "";
        userMobile  = sm.getMobile()   != null ? sm.getMobile()   : "";

        if (!userToken.isEmpty() && url != null && isAppUrl(url)) {
            // A URL that already has a query gets "&token=...", and one without gets "?token=...",
            // with mobile appended after it.
            String sep = url.contains("?") ? "&" : "?";
            url = url + sep + "token=" + userToken + "&mobile=" + userMobile;
        }

        // The cookies are set for the backend host whenever a token exists, even if the start URL
        // points elsewhere; flush writes them out before loading starts.
        if (!userToken.isEmpty()) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setCookie("https://backend.example", "api_token=" + userToken + "; path=/");
            cm.setCookie("https://backend.example", "user_mobile=" + userMobile + "; path=/");
            cm.flush();
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        if (tvTitle != null && title != null) tvTitle.setText(title);

        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        webView     = findViewById(R.id.webView);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setMediaPlaybackRequiresUserGesture(false);

        // The bridge is exposed to every page, but its getters check appPageLoaded before
        // returning anything.
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar stays visible until progress reaches 100.
                    progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set on page start as well as on finish, so the bridge reflects the page now
                // loading rather than the previous one.
                appPageLoaded = isAppUrl(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                appPageLoaded = isAppUrl(url);
                if (!appPageLoaded) return;
                // Defines the two window globals from the captured strings only if they are not
                // already set, then overwrites them through the bridge when it exists. Errors are
                // caught so a page script is not interrupted.
                view.loadUrl("javascript:(function(){" +
                    "try{" +
                    "  if(typeof window.MIRA_MOBILE === 'undefined'){" +
                    "    window.MIRA_MOBILE = '" + userMobile + "';" +
                    "    window.MIRA_TOKEN  = '" + userToken  + "';" +
                    "  }" +
                    "  if(typeof AndroidBridge !== 'undefined'){" +
                    "    window.MIRA_MOBILE = AndroidBridge.getMobile();" +
                    "    window.MIRA_TOKEN  = AndroidBridge.getToken();" +
                    "  }" +
                    "}catch(e){}" +
                    "})()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String loadUrl) {
                // URLs whose text contains the games host are loaded here explicitly, and
                // returning false lets the WebView load any other URL itself.
                if (loadUrl != null && loadUrl.contains("games.example")) {
                    view.loadUrl(loadUrl);
                    return true;
                }
                return false;
            }
        });

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Walks the page history first and closes the activity only when there is nothing to go
        // back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released while the
        // activity still exists.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Both getters return session values only while appPageLoaded is true, and empty strings
     * otherwise.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public String getMobile() { return appPageLoaded ? userMobile : ""; }

        @JavascriptInterface
        public String getToken()  { return appPageLoaded ? userToken : ""; }
    }
}
