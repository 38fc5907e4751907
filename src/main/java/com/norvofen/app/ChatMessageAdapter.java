package com.norvofen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Chat rows, one view type per ChatMessage type. All four share item_chat_message: sent rows
 * sit on the right, received rows on the left, and image rows show the picture instead of text.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatViewHolder> {

    private final Context context;
    private final List<ChatMessage> messageList;

    public ChatMessageAdapter(Context context, List<ChatMessage> list) {
        this.context = context;
        this.messageList = list;
    }

    @Override
    public int getItemViewType(int position) {
        return messageList.get(position).type;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
        ChatViewHolder holder = new ChatViewHolder(view);

        // The view type fixes the side, the colour and which parts show, so it is set once here.
        boolean sent = viewType == ChatMessage.TYPE_SENT || viewType == ChatMessage.TYPE_SENT_IMAGE;
        boolean image = viewType == ChatMessage.TYPE_SENT_IMAGE || viewType == ChatMessage.TYPE_RECEIVED_IMAGE;
        holder.chatRow.setGravity(sent ? Gravity.END : Gravity.START);
        holder.chatBubble.setBackgroundColor(Color.parseColor(sent ? "#DCF8C6" : "#FFFFFF"));
        holder.tvSenderName.setVisibility(sent ? View.GONE : View.VISIBLE);
        holder.tvMessage.setVisibility(image ? View.GONE : View.VISIBLE);
        holder.ivChatImage.setVisibility(image ? View.VISIBLE : View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        ChatMessage model = messageList.get(position);

        holder.tvSenderName.setText(model.senderName);
        holder.tvTime.setText(model.time);
        if (model.imageUri != null) {
            holder.ivChatImage.setImageBitmap(decodeDataUrl(model.imageUri));
        } else {
            holder.tvMessage.setText(model.message);
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * The server returns images as "data:image/...;base64,..." URLs. Only the part after the
     * comma is decoded; text that does not decode gives null, and the image stays empty.
     */
    private static Bitmap decodeDataUrl(String dataUrl) {
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout chatRow, chatBubble;
        TextView tvSenderName, tvMessage, tvTime;
        ImageView ivChatImage;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            chatRow = itemView.findViewById(R.id.chatRow);
            chatBubble = itemView.findViewById(R.id.chatBubble);
            tvSenderName = itemView.findViewById(R.id.tvSenderName);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivChatImage = itemView.findViewById(R.id.ivChatImage);
        }
    }
}
