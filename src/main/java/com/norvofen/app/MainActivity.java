/*
 * Splash screen: it runs one shared animation on the logo and two text views, waits three seconds
 * on the main thread, then hands control to UpdateChecker with an AppCallbackListener. Through
 * openFirstScreen it then starts exactly one next activity based on the saved session and finishes
 * itself, so Back does not return to the splash.
 */
package com.norvofen.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView logo = findViewById(R.id.splash_logo);
        TextView name1 = findViewById(R.id.mira1);
        TextView name2 = findViewById(R.id.mira2);

        // Load animation
        Animation splashanim = AnimationUtils.loadAnimation(this, R.anim.splash_anim);

        // Start animations
        logo.startAnimation(splashanim);
        name1.startAnimation(splashanim);
        name2.startAnimation(splashanim);

        // After the splash delay, check for an update, then route to the next screen
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> UpdateChecker.check(this, new AppCallbackListener(11, this)), 3000);
    }

    /**
     * Runs once the update check lets the start go on: routes to the next screen.
     */
    public void openFirstScreen() {
        SessionManager sessionManager = new SessionManager(this);

        // Routing order matters. An empty saved language wins over everything, so even a logged-in
        // user goes to language selection first. PIN verification needs both the logged-in flag
        // and a non-empty mobile; any other case falls through to Login.
        if (sessionManager.getLanguage().isEmpty()) {
            startActivity(new Intent(this, LanguageSelectionActivity.class));
        } else if (sessionManager.isLoggedIn() && !sessionManager.getMobile().isEmpty()) {
            Intent intent = new Intent(this, PIN_Verify.class);
            intent.putExtra("mobile", sessionManager.getMobile());
            startActivity(intent);
        } else {
            startActivity(new Intent(this, Login.class));
        }
        finish();
    }
}
