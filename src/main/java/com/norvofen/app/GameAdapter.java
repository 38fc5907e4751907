/*
 * Binds GameModel markets into rows showing name, result, status and open and close times, and
 * routes taps to play or chart screens. The play icon, or a tap anywhere on the row, opens a play
 * screen only while the market is running, and otherwise shows a closed toast. The hosting Context
 * picks the route. Inside GaliDisawarActivity, play opens GaliDisawarPlayActivity and the chart
 * opens on tab 2. Elsewhere they go to GamePlayActivity and tab 0.
 */
package com.norvofen.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<GameAdapter.ViewHolder> {

    /**
     * Kept by reference and never copied here. Binding and getItemCount read it directly.
     */
    private final List<GameModel> gameList;
    /**
     * Used for strings and to start activities. Its runtime type also chooses the play and chart
     * route.
     */
    private final Context context;

    public GameAdapter(List<GameModel> gameList, Context context) {
        this.gameList = gameList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GameModel game = gameList.get(position);

        holder.tvName.setText(game.gameName);
        holder.tvResult.setText(game.resultNumber);
        holder.tvStatus.setText(game.statusText);
        holder.tvOpen.setText(context.getString(R.string.open_bids_label) + " " + game.openTime);
        holder.tvClose.setText(context.getString(R.string.close_bids_label) + " " + game.closeTime);

        if (game.isRunning) {
            holder.ivPlay.setImageResource(R.drawable.game_play);
            holder.tvStatus.setTextColor(0xFF4CAF50); // Green
        } else {
            holder.ivPlay.setImageResource(R.drawable.play_off);
            holder.tvStatus.setTextColor(0xFFE44B4B); // Red
        }

        // isRunning is checked when the tap happens, on the game captured at bind time.
        holder.ivPlay.setOnClickListener(v -> {
            if (!game.isRunning) {
                Toast.makeText(context, context.getString(R.string.label_game_closed_today), Toast.LENGTH_SHORT).show();
                return;
            }

            // Gali Disawar markets open their own play screen
            Intent intent;
            if (context instanceof GaliDisawarActivity) {
                intent = new Intent(context, GaliDisawarPlayActivity.class);
                // is_gali is set to match the screen being opened, true here and false below.
                intent.putExtra("is_gali", true);
            } else {
                intent = new Intent(context, GamePlayActivity.class);
                intent.putExtra("is_gali", false);
            }

            // The play screen receives the id, name and both times as extras.
            intent.putExtra("game_id", game.id);
            intent.putExtra("game_name", game.gameName);
            intent.putExtra("open_time", game.openTime);
            intent.putExtra("close_time", game.closeTime);
            context.startActivity(intent);
        });

        // The chart opens for any game, running or not.
        holder.btnChart.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChartsActivity.class);
            intent.putExtra("market_name", game.gameName);
            // Gali Disawar charts are on their own tab
            if (context instanceof GaliDisawarActivity) {
                 intent.putExtra("selected_tab", 2); // GD tab
            } else {
                 intent.putExtra("selected_tab", 0);
            }
            context.startActivity(intent);
        });

        // A row tap reuses the play icon's listener, so the running check and routing are the
        // same.
        holder.itemView.setOnClickListener(v -> holder.ivPlay.performClick());
    }

    @Override
    public int getItemCount() {
        return gameList.size();
    }

    /**
     * Looks up each row's views once per inflated row, so binding doesn't repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvResult, tvStatus, tvOpen, tvClose;
        ImageView ivPlay;
        /**
         * The chart control is a TextView in the item layout, not a Button.
         */
        TextView btnChart;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvGameName);
            tvResult = itemView.findViewById(R.id.tvGameResult);
            tvStatus = itemView.findViewById(R.id.tvGameStatus);
            tvOpen = itemView.findViewById(R.id.tvOpenTime);
            tvClose = itemView.findViewById(R.id.tvCloseTime);
            ivPlay = itemView.findViewById(R.id.ivPlayBtn);
            btnChart = itemView.findViewById(R.id.btnChart);
        }
    }
}
