package com.norvofen.app;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Also acts as the image-picker result callback, passing the chosen Uri straight to the activity.
 * Volley errors from both modes go to onChatRequestError.
 */
public final class ChatsResponseListener implements Response.Listener<String>,
        Response.ErrorListener,
        ActivityResultCallback<Uri> {
    public final ChatsActivity activity;
    public final int mode;

    public ChatsResponseListener(ChatsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        activity.onImagePicked(uri);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onChatRequestError(error);
    }

    @Override
    public void onResponse(String response) {
        // Mode 0 is a send-message reply. Any other mode is treated as loaded chat messages.
        switch (mode) {
            case 0:
                activity.onSendMessageResponse(response);
                break;
            default:
                activity.onLoadChatMessagesResponse(response);
                break;
        }
    }
}
