/*
 * Plain mutable holder for one chat entry, tagged with one of four type codes; for the two image
 * types the message text doubles as the image URI.
 */
package com.norvofen.app;

public class ChatMessage {

    public static final int TYPE_SENT  = 1;
    public static final int TYPE_RECEIVED  = 2;
    public static final int TYPE_SENT_IMAGE = 3;
    public static final int TYPE_RECEIVED_IMAGE = 4;

    public String message;
    public String time;
    public String senderName;
    public int    type;
    /**
     * Stays null for the two text types.
     */
    public String imageUri;

    public ChatMessage(String message, String time, String senderName, int type) {
        this.message       = message;
        this.time          = time;
        this.senderName    = senderName;
        this.type          = type;
        // Image messages carry the image URI in the message text
        if (type == TYPE_SENT_IMAGE || type == TYPE_RECEIVED_IMAGE) this.imageUri = message;
    }
}
