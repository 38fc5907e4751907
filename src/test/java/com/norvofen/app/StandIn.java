package com.norvofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests' side of the stand-in server (stubs/StandInServer.java): starts it as its own process when
 * port 443 is free, calls it (the test-only /admin calls and the app's own endpoints), waits for the
 * app's replies on the main looper, and reads what the screens show.
 */
final class StandIn {

    private StandIn() {}

    static synchronized void ensureRunning() throws Exception {
        if (listening()) return;
        String stubs = System.getProperty("stubs.dir", "target/stubs");
        File log = new File(stubs, "standin.log");
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", stubs + "/json.jar",
                "stubs/StandInServer.java", stubs + "/server.p12", "standin")
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stand-in server did not start; see " + log);
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the stand-in as the app does: a GET, or a form POST when key-value pairs are given.
     * Returns its JSON reply; a rejection fails the test.
     */
    static JSONObject call(String url, String... keyValues) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (keyValues.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = c.getResponseCode() < 400;
        String body = new String((ok ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        if (!ok) throw new AssertionError(url + ": " + body);
        return new JSONObject(body);
    }

    /** A test-only call, e.g. admin("otp", "mobile", m), and its JSON reply. */
    static JSONObject admin(String name, String... keyValues) throws Exception {
        return call("https://api.example/admin/" + name, keyValues);
    }

    static String newMobile() {
        return "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
    }

    /** A user at the stand-in with this wallet, logged in on the device, English chosen. */
    static String loggedIn(int wallet) throws Exception {
        ensureRunning();
        // The app reads market times as times of today, so no market takes bids in the day's last
        // minutes: a test that starts then waits for the new day.
        LocalTime now = LocalTime.now();
        if (now.isAfter(LocalTime.of(23, 57, 30))) Thread.sleep(Duration.between(now, LocalTime.MAX).toMillis() + 2000);
        String mobile = newMobile();
        JSONObject u = admin("user", "mobile", mobile, "name", "Test User", "pin", "1234", "wallet", String.valueOf(wallet));
        SessionManager session = new SessionManager(context());
        session.setLanguage("en");
        session.createLoginSession(u.getString("username"), mobile, u.getString("api_token"), u.getInt("user_id"),
                u.getString("name"), wallet);
        return mobile;
    }

    static JSONObject state(String mobile) throws Exception {
        return admin("user_state", "mobile", mobile);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the app does, with the given extras (or none). */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(context(), cls);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits until the activity starts another one and returns its intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until a toast shows this text. */
    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until the list holds n rows, lays it out and returns row i. */
    static View row(Activity activity, int listId, int n, int i) throws InterruptedException {
        RecyclerView rv = activity.findViewById(listId);
        waitFor(() -> rv.getAdapter().getItemCount() == n);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Runs the main looper until cond holds, for at most 60 s of real time (a loaded machine may need them). */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
