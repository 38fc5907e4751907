package com.norvofen.app;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Applies the language saved in the session to a Context. */
public final class LocaleHelper {

    private LocaleHelper() {}

    /**
     * Returns a Context whose resources use lang; an empty lang leaves the Context unchanged.
     */
    public static Context setLocale(Context context, String lang) {
        if (lang == null || lang.isEmpty()) return context;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
