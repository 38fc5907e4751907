/*
 * Wraps each subclass's base context in the language saved in the session before it is attached,
 * so resources load in the chosen locale.
 */
package com.norvofen.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void attachBaseContext(Context newBase) {
        SessionManager sessionManager = new SessionManager(newBase);
        String lang = sessionManager.getLanguage();
        Context context = LocaleHelper.setLocale(newBase, lang);
        super.attachBaseContext(context);
    }
}
