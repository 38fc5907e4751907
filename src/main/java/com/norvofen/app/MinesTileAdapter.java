/*
 * Backs a fixed board of 16 tiles for a mines game: tileStates holds hidden, gem or bomb for each
 * tile, and binding maps that state to a background and an icon. The owner changes tiles through
 * setTileState and revealAllBombs and receives taps through OnTileClickListener. Taps reach the
 * listener only while setGameActive(true) is in effect, and a new adapter starts with every tile
 * hidden and taps ignored.
 */
package com.norvofen.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MinesTileAdapter extends RecyclerView.Adapter<MinesTileAdapter.ViewHolder> {

    public static final int TILE_HIDDEN = 0;
    public static final int TILE_GEM = 1;
    public static final int TILE_BOMB = 2;

    private final int[] tileStates = new int[16];
    private final OnTileClickListener listener;
    /**
     * Starts false, so taps are ignored until the owner calls setGameActive(true).
     */
    private boolean isGameActive = false;

    public interface OnTileClickListener {
        void onTileClick(int position);
    }

    public MinesTileAdapter(OnTileClickListener listener) {
        this.listener = listener;
        resetGrid();
    }

    public void resetGrid() {
        for (int i = 0; i < 16; i++) {
            tileStates[i] = TILE_HIDDEN;
        }
        notifyDataSetChanged();
    }

    /**
     * Positions outside 0 to 15 are ignored without error; a valid change rebinds only that one
     * tile.
     */
    public void setTileState(int position, int state) {
        if (position >= 0 && position < 16) {
            tileStates[position] = state;
            notifyItemChanged(position);
        }
    }

    /**
     * Positions out of range read as TILE_HIDDEN instead of throwing.
     */
    public int getTileState(int position) {
        if (position >= 0 && position < 16) {
            return tileStates[position];
        }
        return TILE_HIDDEN;
    }

    /**
     * isBomb is indexed like tileStates. If a position is still hidden and lies past the end of
     * the array, this throws ArrayIndexOutOfBoundsException before notifyDataSetChanged runs.
     */
    public void revealAllBombs(boolean[] isBomb) {
        // Reveal the remaining hidden tiles: the round's bombs as bombs, the rest as gems
        for (int i = 0; i < 16; i++) {
            if (tileStates[i] == TILE_HIDDEN) {
                // Only tiles still hidden change.
                tileStates[i] = isBomb[i] ? TILE_BOMB : TILE_GEM;
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mine_tile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int state = tileStates[position];
        
        if (state == TILE_GEM) {
            holder.tileContainer.setBackgroundResource(R.drawable.mine_tile_gem);
            holder.ivTileIcon.setImageResource(R.drawable.ic_tile_gem);
        } else if (state == TILE_BOMB) {
            holder.tileContainer.setBackgroundResource(R.drawable.mine_tile_bomb);
            holder.ivTileIcon.setImageResource(R.drawable.ic_tile_bomb);
        } else {
            holder.tileContainer.setBackgroundResource(R.drawable.mine_tile_hidden);
            holder.ivTileIcon.setImageResource(R.drawable.ic_tile_star);
        }

        holder.itemView.setOnClickListener(v -> {
            if (isGameActive && listener != null) {
                // Reads the holder's adapter position at tap time, not the position it was bound
                // with, so the listener gets the tile's current index.
                listener.onTileClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return 16;
    }

    public void setGameActive(boolean active) {
        this.isGameActive = active;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout tileContainer;
        ImageView ivTileIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tileContainer = itemView.findViewById(R.id.tileContainer);
            ivTileIcon = itemView.findViewById(R.id.ivTileIcon);
        }
    }
}
