/*
 * Binds Starline time slots to rows that show the time, the result and a running or closed status.
 * Tapping the Play area of a running slot opens StarlinePlayActivity. The list is stored as given
 * rather than copied, so a caller that changes it must notify the adapter.
 */
package com.norvofen.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StarlineTimeAdapter extends RecyclerView.Adapter<StarlineTimeAdapter.ViewHolder> {

    private final Context context;
    private final List<StarlineTimeModel> list;

    public StarlineTimeAdapter(Context context, List<StarlineTimeModel> list) {
        this.context = context;
        this.list    = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.item_starline_time, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StarlineTimeModel model = list.get(position);

        holder.tvTime.setText(model.time);
        holder.tvResult.setText(model.result);
        // isRunning picks both the status label and its text color, with one color for running and
        // another for closed.
        holder.tvStatus.setText(
                context.getString(model.isRunning ? R.string.label_running_now
                                                  : R.string.label_closed));
        holder.tvStatus.setTextColor(
                model.isRunning ? 0xFF11C95D : 0xFFE44B4B);

        // The listener is set on every bind, so a recycled row opens the slot it now shows and not
        // an earlier one.
        holder.btnPlay.setOnClickListener(v -> {
            if (model.isRunning) {
                Intent intent = new Intent(context, StarlinePlayActivity.class);
                // StarlinePlayActivity reads these keys: game_id for placing bids, game_name for
                // the title, and open_time for the closed check and the slot label.
                intent.putExtra("game_id",    model.id);
                intent.putExtra("game_name",  context.getString(
                        R.string.label_starline_game, model.time));
                intent.putExtra("open_time",  model.time);
                intent.putExtra("is_starline", true);
                intent.putExtra("is_gali",    false);
                context.startActivity(intent);
            } else {
                // A closed slot only shows a toast and opens nothing.
                Toast.makeText(context, R.string.msg_game_closed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Looks up the row's views once at creation, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvStatus, tvResult;
        LinearLayout btnPlay;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTime   = itemView.findViewById(R.id.tvTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvResult = itemView.findViewById(R.id.tvResult);
            btnPlay  = itemView.findViewById(R.id.btnPlayGame);
        }
    }
}
