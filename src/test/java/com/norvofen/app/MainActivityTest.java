/*
 * Drives MainActivity through its splash under Robolectric and checks where it routes: to language
 * selection on first start, to the PIN screen with the saved mobile when a login is stored, and to
 * Login once a language is chosen. Each test starts the activity through splash(), which advances
 * the main looper past the splash. It then polls StandIn.nextStarted until the activity has
 * started another screen, because the version check answers asynchronously. The update test raises
 * the server's version code through an admin call and lowers it again in finally, so the other
 * tests see no update offer.
 */
package com.norvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash, update check, routing, and the language choice. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the StandIn server once for the class if nothing listens yet, since every splash runs
     * the version check against it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Launches MainActivity and runs the splash; the update check is then on its way. */
    private static MainActivity splash() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper's clock by three seconds without real waiting, so any splash delay
        // has passed; routing may still wait on the server reply, which routedTo polls for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return main;
    }

    private static String routedTo(MainActivity main) throws Exception {
        // Polls until MainActivity has started its next screen and returns that screen's class
        // name; fails on StandIn.waitFor's timeout.
        return StandIn.nextStarted(main).getComponent().getClassName();
    }

    @Test
    public void firstStartAsksForTheLanguage() throws Exception {
        // A fresh Robolectric application has no saved language, so the first route is the
        // chooser.
        assertEquals(LanguageSelectionActivity.class.getName(), routedTo(splash()));
    }

    @Test
    public void savedLoginGoesToThePinWithTheMobile() throws Exception {
        // Stores a logged-in session with a zero wallet; the PIN screen must receive that same
        // mobile as its "mobile" extra.
        String mobile = StandIn.loggedIn(0);
        Intent next = StandIn.nextStarted(splash());
        assertEquals(PIN_Verify.class.getName(), next.getComponent().getClassName());
        assertEquals(mobile, next.getStringExtra("mobile"));
    }

    @Test
    public void languageChosenAndLoggedOutGoesToLogin() throws Exception {
        // With a language saved but no session, routing skips the chooser and the PIN screen.
        new SessionManager(StandIn.context()).setLanguage("en");
        assertEquals(Login.class.getName(), routedTo(splash()));
    }

    @Test
    public void newerVersionOffersDownloadOrLater() throws Exception {
        new SessionManager(StandIn.context()).setLanguage("en");
        // Raises the server's version code so the app sees a newer release and shows its dialog.
        StandIn.admin("set_version", "version_code", "2");
        try {
            MainActivity first = splash();
            StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The positive button must open the download link as an ACTION_VIEW intent.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent download = StandIn.nextStarted(first);
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://app.example/download", download.getDataString());

            // Clears the recorded dialogs so the wait below sees only the second activity's
            // dialog, not the first one's.
            ShadowAlertDialog.reset();
            MainActivity second = splash();
            StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The negative button dismisses the offer, and routing then carries on to Login.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(Login.class.getName(), routedTo(second));
        } finally {
            StandIn.admin("set_version", "version_code", "1");
        }
    }

    @Test
    public void failedVersionCheckStillStarts() throws Exception {
        new SessionManager(StandIn.context()).setLanguage("en");
        // Makes the server fail the next get_app_version request; the app must still route
        // normally.
        StandIn.admin("fail_next", "endpoint", "get_app_version");
        assertEquals(Login.class.getName(), routedTo(splash()));
    }

    @Test
    public void chosenLanguageAppliesToTheNextScreens() throws Exception {
        LanguageSelectionActivity choose = StandIn.start(LanguageSelectionActivity.class, null);
        RecyclerView list = choose.findViewById(R.id.rvLanguages);
        // Measures and lays out the list by hand, because Robolectric draws nothing, so view
        // holders exist to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Clicks the second row; the assertions below expect it to save "hi" and go on to Login.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = StandIn.nextStarted(choose);
        assertEquals("hi", new SessionManager(StandIn.context()).getLanguage());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());

        Login login = StandIn.start(Login.class, next);
        // Starting Login with the routed intent checks that the saved language reaches its
        // resources: the first locale and the send-OTP button text both come from the Hindi
        // resources.
        assertEquals("hi", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(((TextView) login.findViewById(R.id.btnSendOtp)).getText().toString().contains("भेजें"));
    }
}
