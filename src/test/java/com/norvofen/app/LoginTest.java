package com.norvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Login, sign-up, the OTP screen and the PIN check against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Runs the splash and the update check; returns the screen MainActivity routes to. */
    static Intent route() throws Exception {
        // setup() takes MainActivity through creation and resume; then 3 s of main-looper time
        // pass, so the splash's delayed work runs.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return StandIn.nextStarted(c.get());
    }

    /** Starts the screen that intent names, as the app starts it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // Loads the class by the name in the intent and starts it with that same intent, so the
        // screen sees the extras set for it. The cast is unchecked, so a wrong T fails only where
        // the result is used.
        return StandIn.start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static void enterCode(Activity a, String code, int... ids) {
        // Types one character per field in order, so code must be at least as long as ids;
        // "123456" puts "1" in otp1 and "6" in otp6.
        for (int i = 0; i < ids.length; i++) StandIn.type(a, ids[i], code.substring(i, i + 1));
    }

    private static void enterOtp(Activity a, String otp) {
        enterCode(a, otp, R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6);
        StandIn.click(a, R.id.btnVerifyOtp);
    }

    private static void enterPin(Activity a, String pin) {
        StandIn.type(a, R.id.etPin, pin);
        StandIn.click(a, R.id.btnVerifyPin);
    }

    private static String otp(String mobile) throws Exception {
        return StandIn.admin("otp", "mobile", mobile).getString("otp");
    }

    /** Nothing was started once the main looper is idle. */
    private static void assertStays(Activity a) {
        // Idles first, so any start queued on the looper is recorded before the check that none
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void loginAfterSplashStoresSessionAndOpensPinCheck() throws Exception {
        String mobile = StandIn.newMobile();
        // The user exists only on the server, with a PIN and a balance of 250 that the device
        // holds once the OTP is verified.
        StandIn.admin("user", "mobile", mobile, "name", "Asha", "pin", "4321", "wallet", "250");
        SessionManager session = new SessionManager(StandIn.context());
        session.setLanguage("en");
        Login login = open(route());
        StandIn.type(login, R.id.etMobile, mobile);
        StandIn.click(login, R.id.btnSendOtp);
        Intent toOtp = StandIn.nextStarted(login);
        assertEquals(mobile, toOtp.getStringExtra("mobile"));
        assertFalse(toOtp.getBooleanExtra("isNewUser", true));

        OTP_Verifay verify = open(toOtp);
        String otp = otp(mobile);
        // Worked: adding 1 modulo 1,000,000 and padding to six digits always gives a different
        // six-digit code; 999999 becomes 000000.
        enterOtp(verify, String.format("%06d", (Integer.parseInt(otp) + 1) % 1_000_000));
        StandIn.waitForToast(verify.getString(R.string.err_invalid_otp));
        // A wrong OTP leaves the session logged out.
        assertFalse(session.isLoggedIn());

        enterOtp(verify, otp);
        Intent toPin = StandIn.nextStarted(verify);
        assertEquals(PIN_Verify.class.getName(), toPin.getComponent().getClassName());
        assertEquals(mobile, toPin.getStringExtra("mobile"));
        JSONObject user = StandIn.state(mobile);
        assertTrue(session.isLoggedIn());
        assertEquals(mobile, session.getMobile());
        assertEquals("Asha", session.getName());
        // The stored token is the one the server holds for this user.
        assertEquals(user.getString("api_token"), session.getApiToken());
        assertEquals(250, new WalletManager(StandIn.context()).getWalletBalance());
    }

    @Test
    public void loginRefusesShortAndUnknownMobiles() throws Exception {
        Login login = StandIn.start(Login.class, null);
        // Five digits are refused on the device, with the toast shown at once. A fresh mobile
        // passes that check and is then refused by the server.
        StandIn.type(login, R.id.etMobile, "98765");
        StandIn.click(login, R.id.btnSendOtp);
        assertEquals(login.getString(R.string.err_enter_valid_mobile), ShadowToast.getTextOfLatestToast());
        StandIn.type(login, R.id.etMobile, StandIn.newMobile());
        StandIn.click(login, R.id.btnSendOtp);
        StandIn.waitForToast("Mobile number is not registered");
        assertStays(login);
    }

    @Test
    public void signUpCreatesUserWhoCanThenLogIn() throws Exception {
        Login login = StandIn.start(Login.class, null);
        StandIn.click(login, R.id.tvSignUp);
        SignUp signUp = open(StandIn.nextStarted(login));
        String mobile = StandIn.newMobile();
        StandIn.type(signUp, R.id.etName, "Ravi");
        StandIn.type(signUp, R.id.etMobile, mobile);
        StandIn.type(signUp, R.id.etPin, "2468");
        StandIn.click(signUp, R.id.btnSendOtp);
        Intent toOtp = StandIn.nextStarted(signUp);
        assertTrue(toOtp.getBooleanExtra("isNewUser", false));
        assertEquals("Ravi", toOtp.getStringExtra("username"));
        assertEquals("2468", toOtp.getStringExtra("pin"));

        OTP_Verifay verify = open(toOtp);
        enterOtp(verify, otp(mobile));
        Intent toPin = StandIn.nextStarted(verify);
        assertEquals(PIN_Verify.class.getName(), toPin.getComponent().getClassName());
        // Once the OTP is verified, the server holds the user with the sign-up name and a zero
        // balance.
        JSONObject user = StandIn.state(mobile);
        assertEquals("Ravi", user.getString("name"));
        assertEquals(0, user.getInt("wallet_balance"));
        SessionManager session = new SessionManager(StandIn.context());
        assertEquals(user.getString("api_token"), session.getApiToken());

        // The PIN chosen at sign-up is the one the stand-in checks
        PIN_Verify pinCheck = open(toPin);
        enterPin(pinCheck, "2468");
        assertEquals(Home.class.getName(), StandIn.nextStarted(pinCheck).getComponent().getClassName());

        // After logout, sending an OTP for this mobile reaches the OTP screen, which an
        // unregistered mobile does not.
        session.logout();
        Login again = StandIn.start(Login.class, null);
        StandIn.type(again, R.id.etMobile, mobile);
        StandIn.click(again, R.id.btnSendOtp);
        assertEquals(OTP_Verifay.class.getName(), StandIn.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void signUpRefusesEmptyOrShortFieldsAndRegisteredMobile() throws Exception {
        String registered = StandIn.newMobile();
        StandIn.admin("user", "mobile", registered);
        SignUp signUp = StandIn.start(SignUp.class, null);
        // Each case breaks one field and expects its own toast from the device. The registered
        // mobile fills the valid mobile slots, so the last step differs from the earlier cases
        // only in the PIN.
        String[][] cases = {
                {"", registered, "1234", signUp.getString(R.string.err_enter_name)},
                {"Ravi", "98765", "1234", signUp.getString(R.string.err_enter_valid_mobile)},
                {"Ravi", registered, "12", signUp.getString(R.string.err_enter_4_digit_pin)},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            StandIn.type(signUp, R.id.etName, c[0]);
            StandIn.type(signUp, R.id.etMobile, c[1]);
            StandIn.type(signUp, R.id.etPin, c[2]);
            StandIn.click(signUp, R.id.btnSendOtp);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The fields still hold Ravi, the registered mobile and 12; fixing the PIN passes every
        // check on the device and leaves only the server's refusal.
        StandIn.type(signUp, R.id.etPin, "1234");
        StandIn.click(signUp, R.id.btnSendOtp);
        StandIn.waitForToast("Mobile number is already registered");
        assertStays(signUp);
    }

    @Test
    public void resendWorksOnlyAfterTheTimer() throws Exception {
        String mobile = StandIn.newMobile();
        StandIn.admin("user", "mobile", mobile);
        Intent i = new Intent().putExtra("mobile", mobile).putExtra("isNewUser", false);
        OTP_Verifay verify = StandIn.start(OTP_Verifay.class, i);
        TextView timer = verify.findViewById(R.id.tvTimer);

        // At 30 s the countdown is still running and a tap on it gives no toast; 31 s later, 61 s
        // in, the text reads the resend label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotEquals(verify.getString(R.string.resend_otp_caps), timer.getText().toString());
        timer.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(verify.getString(R.string.resend_otp_caps), timer.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        timer.performClick();
        StandIn.waitForToast(verify.getString(R.string.msg_otp_resent));
        // One second after the resend, the countdown is running again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(verify.getString(R.string.resend_otp_caps), timer.getText().toString());
        // No OTP was ever sent for this mobile but the resent one, and it logs the user in
        enterOtp(verify, otp(mobile));
        assertEquals(PIN_Verify.class.getName(), StandIn.nextStarted(verify).getComponent().getClassName());
        // The tap during the countdown sent nothing
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pinCheckAtStartOpensHomeOnlyForTheRightPin() throws Exception {
        String mobile = StandIn.loggedIn(100);
        // The server wallet is set to 640 after loggedIn(100), and route() sends this logged-in
        // user to the PIN check with the mobile extra.
        StandIn.admin("user", "mobile", mobile, "pin", "1234", "wallet", "640");
        Intent toPin = route();
        assertEquals(mobile, toPin.getStringExtra("mobile"));
        PIN_Verify pinCheck = open(toPin);

        enterPin(pinCheck, "9999");
        StandIn.waitForToast("Incorrect PIN");
        assertStays(pinCheck);

        enterPin(pinCheck, "1234");
        assertEquals(Home.class.getName(), StandIn.nextStarted(pinCheck).getComponent().getClassName());
        assertTrue(pinCheck.isFinishing());
        // After the right PIN the balance is the server's 640, not the 100 given to loggedIn.
        assertEquals(640, new WalletManager(pinCheck).getWalletBalance());
    }
}
