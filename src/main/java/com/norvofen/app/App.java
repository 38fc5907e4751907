package com.norvofen.app;

import android.app.Application;

import com.onesignal.OneSignal;

/**
 * Application class named in the manifest. Initialises OneSignal once per process, before any
 * screen runs, so that OTP_Verifay can log the user in to push notifications after sign-in.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The app id is kept in a string resource that is never translated
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id));
    }
}
