package com.norvofen.app;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support chat: loads the user's conversation, sends text messages and picked images. Replies and
 * errors come back through ChatsResponseListener.
 */
public class ChatsActivity extends BaseActivity {

    private RecyclerView rvChatMessages;
    private EditText etMessage;
    private ChatMessageAdapter adapter;
    private final List<ChatMessage> messageList = new ArrayList<>();
    private SessionManager sessionManager;
    private ActivityResultLauncher<String> imagePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);

        sessionManager = new SessionManager(this);
        // Registered before the screen starts, as the result API requires. The picked Uri goes
        // to onImagePicked; the mode only matters for Volley replies.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), new ChatsResponseListener(this, 2));

        rvChatMessages = findViewById(R.id.rvChatMessages);
        etMessage = findViewById(R.id.etMessage);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // New messages sit at the bottom, above the input bar.
        layoutManager.setStackFromEnd(true);
        rvChatMessages.setLayoutManager(layoutManager);
        adapter = new ChatMessageAdapter(this, messageList);
        rvChatMessages.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSend).setOnClickListener(v -> sendMessage());
        findViewById(R.id.btnAttachImage).setOnClickListener(v -> imagePicker.launch("image/*"));

        loadChatMessages();
    }

    private void loadChatMessages() {
        // The mobile number is appended without encoding, as in the other history requests.
        String url = "https://api.example/api/get_chat_messages.php?mobile=" + sessionManager.getMobile();
        ChatsResponseListener listener = new ChatsResponseListener(this, 1);
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };
        ApiQueue.of(this).add(request);
    }

    /**
     * An empty text is not sent. The input is cleared only once the server has stored the
     * message.
     */
    private void sendMessage() {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) return;
        postMessage(text, "");
    }

    /**
     * Either part may be empty: a text message sends no image, an image sends no text. The image
     * is the picked file's bytes in base64.
     */
    private void postMessage(final String text, final String imageBase64) {
        String url = "https://api.example/api/send_chat_message.php";
        ChatsResponseListener listener = new ChatsResponseListener(this, 0);
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, listener) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile", sessionManager.getMobile());
                params.put("message", text);
                params.put("image", imageBase64);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return ApiHeaders.auth(getApplicationContext());
            }
        };
        ApiQueue.of(this).add(request);
    }

    /**
     * A null Uri means the picker was closed without a choice. The whole file is read and sent.
     */
    public void onImagePicked(Uri uri) {
        if (uri == null) return;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            postMessage("", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.err_chat_image_read, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the input is cleared and the conversation reloaded, so the new message shows
     * as the server stored it.
     */
    public void onSendMessageResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                etMessage.setText("");
                loadChatMessages();
            } else {
                Toast.makeText(this, json.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows come oldest first. A row from the user is a sent message, any other sender a received
     * one; a row with an image becomes an image message carrying the image instead of the text.
     */
    public void onLoadChatMessagesResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                JSONArray data = json.getJSONArray("data");
                messageList.clear();

                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    boolean fromUser = "user".equalsIgnoreCase(obj.optString("sender"));
                    String image = obj.optString("image", "");
                    int type;
                    if (image.isEmpty()) {
                        type = fromUser ? ChatMessage.TYPE_SENT : ChatMessage.TYPE_RECEIVED;
                    } else {
                        type = fromUser ? ChatMessage.TYPE_SENT_IMAGE : ChatMessage.TYPE_RECEIVED_IMAGE;
                    }
                    messageList.add(new ChatMessage(
                            image.isEmpty() ? obj.optString("message", "") : image,
                            obj.optString("created_at", ""),
                            obj.optString("sender_name", ""),
                            type));
                }
                adapter.notifyDataSetChanged();
                if (!messageList.isEmpty()) {
                    rvChatMessages.scrollToPosition(messageList.size() - 1);
                }
            } else {
                Toast.makeText(this, json.optString("message", getString(R.string.err_something_went_wrong)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.err_parse_error_msg, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Load and send errors both arrive here.
     */
    public void onChatRequestError(VolleyError error) {
        Toast.makeText(this, ApiError.message(error, getString(R.string.network_error)), Toast.LENGTH_SHORT).show();
    }
}
