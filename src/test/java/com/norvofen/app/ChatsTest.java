/*
 * Robolectric tests of the support chat screen. Each test logs a user in through StandIn.loggedIn,
 * starts ChatsActivity, and either seeds messages with StandIn.call and StandIn.admin or types and
 * clicks in the UI. It then compares the rows of the rvChatMessages list with the "chats" array in
 * StandIn.state for that mobile. A row counts as sent or received by the horizontal gravity of its
 * LinearLayout root.
 */
package com.norvofen.app;

import static com.norvofen.app.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Chats with support: the conversation loaded, a text and an image sent, a blank one not, a send error. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    // A 1x1 PNG, so the picked file is a real image the row can decode.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * Runs once before any test in the class, because every test logs in and calls endpoints
     * through StandIn.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rvChatMessages);
    }

    /**
     * Waits through StandIn.row until the list holds n rows, then returns the row view at position
     * i.
     */
    private static View row(Activity a, int n, int i) throws InterruptedException {
        return StandIn.row(a, R.id.rvChatMessages, n, i);
    }

    /**
     * Masks the root's gravity down to its horizontal START/END bits, so a vertical part such as
     * CENTER_VERTICAL cannot stop a match with Gravity.END or Gravity.START. The cast throws if a
     * row's root is not a LinearLayout.
     */
    private static int side(View row) {
        return ((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    private static JSONArray chats(String mobile) throws Exception {
        return StandIn.state(mobile).getJSONArray("chats");
    }

    @Test
    public void loadsConversationAsSentAndReceived() throws Exception {
        String mobile = StandIn.loggedIn(0);
        // The user's own message, stored at the stand-in as the app's send call stores it
        StandIn.call("https://api.example/api/send_chat_message.php",
                "mobile", mobile, "image", "", "message", "My deposit is missing");
        StandIn.admin("support_message", "mobile", mobile, "message", "We are checking it");
        // Read before the screen opens, so the expected times are the stored created_at values:
        // entry 0 is the user's message and entry 1 is the support reply.
        JSONArray stored = chats(mobile);

        ChatsActivity a = StandIn.start(ChatsActivity.class, null);
        View sent = row(a, 2, 0);
        assertEquals("My deposit is missing", text(sent, R.id.tvMessage));
        assertEquals(stored.getJSONObject(0).getString("created_at"), text(sent, R.id.tvTime));
        assertEquals(Gravity.END, side(sent));

        View received = row(a, 2, 1);
        assertEquals("We are checking it", text(received, R.id.tvMessage));
        assertEquals(stored.getJSONObject(1).getString("created_at"), text(received, R.id.tvTime));
        // Only the received row is checked for a visible sender name.
        assertEquals("Support", text(received, R.id.tvSenderName));
        assertEquals(View.VISIBLE, received.findViewById(R.id.tvSenderName).getVisibility());
        assertEquals(Gravity.START, side(received));
    }

    @Test
    public void sentTextStaysAfterReload() throws Exception {
        String mobile = StandIn.loggedIn(0);
        ChatsActivity a = StandIn.start(ChatsActivity.class, null);
        StandIn.type(a, R.id.etMessage, "Hello support");
        StandIn.click(a, R.id.btnSend);
        // The input is cleared once the stand-in has stored the message, and the list reloads.
        StandIn.waitFor(() -> text(a, R.id.etMessage).isEmpty()
                && list(a).getAdapter().getItemCount() == 1);

        // A second activity loads the list again, so the message has to come back from the stored
        // chats and not from the first screen's adapter.
        ChatsActivity again = StandIn.start(ChatsActivity.class, null);
        View sent = row(again, 1, 0);
        assertEquals("Hello support", text(sent, R.id.tvMessage));
        assertEquals(Gravity.END, side(sent));
        // The stored sender of a message sent from the app is "user".
        assertEquals("user", chats(mobile).getJSONObject(0).getString("sender"));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        String mobile = StandIn.loggedIn(0);
        StandIn.admin("support_message", "mobile", mobile, "message", "Hi");
        ChatsActivity a = StandIn.start(ChatsActivity.class, null);
        row(a, 1, 0);
        StandIn.type(a, R.id.etMessage, "   ");
        StandIn.click(a, R.id.btnSend);
        // A blank send would be refused by the stand-in with a toast; give it time to come back.
        long end = System.currentTimeMillis() + 1500;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        // A null latest toast and an unchanged count of 1 (only the seeded reply) show that the
        // blank text never reached a request.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, chats(mobile).length());
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    @Test
    public void pickedImageIsSentAndListedBack() throws Exception {
        String mobile = StandIn.loggedIn(0);
        ChatsActivity a = StandIn.start(ChatsActivity.class, null);
        StandIn.click(a, R.id.btnAttachImage);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // Writes the decoded PNG bytes into the cache dir and returns its file URI as the picker's
        // result.
        File file = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        View image = row(a, 1, 0);
        assertEquals(View.VISIBLE, image.findViewById(R.id.ivChatImage).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.tvMessage).getVisibility());
        Drawable shown = ((ImageView) image.findViewById(R.id.ivChatImage)).getDrawable();
        // A bitmap width of 1 shows the row decoded and displayed the picked image itself.
        assertEquals(1, ((BitmapDrawable) shown).getBitmap().getWidth());
        JSONObject kept = chats(mobile).getJSONObject(0);
        // The stored image must end with a comma and then the same base64 text; the part before
        // the comma is not checked.
        assertTrue(kept.getString("image"), kept.getString("image").endsWith("," + PNG));
        assertEquals("", kept.getString("message"));
    }

    @Test
    public void sendErrorIsShown() throws Exception {
        String mobile = StandIn.loggedIn(0);
        ChatsActivity a = StandIn.start(ChatsActivity.class, null);
        // Set after the screen has loaded, so only the next send_chat_message call fails.
        StandIn.admin("fail_next", "endpoint", "send_chat_message");
        StandIn.type(a, R.id.etMessage, "Are you there?");
        StandIn.click(a, R.id.btnSend);
        StandIn.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Server error"));
        // On failure the typed text stays in the input and nothing is stored.
        assertEquals("Are you there?", text(a, R.id.etMessage));
        assertEquals(0, chats(mobile).length());
    }
}
