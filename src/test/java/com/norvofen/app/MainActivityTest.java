package com.norvofen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Runs the splash and the update check; returns the screen MainActivity routes to. */
    private static Intent route() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent[] next = new Intent[1];
        StandIn.waitFor(() -> (next[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void routesToLoginWhenLanguageChosenAndLoggedOut() throws Exception {
        new SessionManager(StandIn.context()).setLanguage("en");
        assertEquals(Login.class.getName(), route().getComponent().getClassName());
    }
}
