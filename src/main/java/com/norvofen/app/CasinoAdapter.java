/*
 * RecyclerView adapter that draws each CasinoGameModel as a card with name, category, live badge
 * and image, and reports taps to an OnGameClickListener. It reads the caller's list by reference,
 * so the owner must call notifyDataSetChanged after changing that list. The Play button and the
 * whole card fire the same callback with that row's game.
 */
package com.norvofen.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class CasinoAdapter extends RecyclerView.Adapter<CasinoAdapter.ViewHolder> {

    private Context context;
    private List<CasinoGameModel> gameList;
    private OnGameClickListener listener;

    public interface OnGameClickListener {
        void onGameClick(CasinoGameModel game);
    }

    public CasinoAdapter(Context context, List<CasinoGameModel> gameList, OnGameClickListener listener) {
        this.context = context;
        // The list is stored as given and not copied, so getItemCount and onBindViewHolder always
        // read the owner's current contents.
        this.gameList = gameList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_casino_game, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CasinoGameModel game = gameList.get(position);

        holder.tvGameName.setText(game.getName());
        holder.tvGameCategory.setText(game.getCategory());

        // Show live indicator if game is live
        if (game.isLive()) {
            holder.tvLiveStatus.setVisibility(View.VISIBLE);
        } else {
            holder.tvLiveStatus.setVisibility(View.GONE);
        }

        // Load game image
        if (game.getImage().isEmpty()) {
            holder.ivGameImage.setImageResource(R.drawable.game_play);
        } else {
            Glide.with(context)
                    .load(game.getImage())
                .placeholder(R.drawable.game_play)
                .error(R.drawable.game_play)
                .into(holder.ivGameImage);
        }

        // Play now button
        holder.btnPlayNow.setOnClickListener(v -> {
            if (listener != null) listener.onGameClick(game);
        });

        // Click entire card
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onGameClick(game);
        });
    }

    @Override
    public int getItemCount() {
        return gameList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivGameImage;
        TextView tvGameName, tvGameCategory, tvLiveStatus;
        Button btnPlayNow;

        /**
         * Each lookup needs the matching ID in item_casino_game. A missing one leaves the field
         * null, and onBindViewHolder then fails on it.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivGameImage = itemView.findViewById(R.id.ivGameImage);
            tvGameName = itemView.findViewById(R.id.tvGameName);
            tvGameCategory = itemView.findViewById(R.id.tvGameCategory);
            tvLiveStatus = itemView.findViewById(R.id.tvLiveStatus);
            btnPlayNow = itemView.findViewById(R.id.btnPlayNow);
        }
    }
}
