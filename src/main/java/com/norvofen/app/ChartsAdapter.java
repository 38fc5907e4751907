/*
 * Binds ChartModel rows to a RecyclerView, putting each model's four column strings into the four
 * text views of item_chart_row. A tab value set through setTabType decides which columns show: 0
 * shows all four and the divider, 1 hides the fourth column, and any other value hides the second
 * and fourth columns and the divider. Changing the tab rebinds every row.
 */
package com.norvofen.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChartsAdapter extends RecyclerView.Adapter<ChartsAdapter.VH> {

    /**
     * Stored as given, so later changes made by the caller appear only after that caller fires a
     * notify call.
     */
    private final List<ChartModel> list;
    private int tabType = 0;

    public ChartsAdapter(List<ChartModel> list) {
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setTabType(int type) {
        this.tabType = type;
        // Visibility is set only in onBindViewHolder, so every bound row has to be rebound before
        // a new tab shows.
        notifyDataSetChanged();
    }

    public static class VH extends RecyclerView.ViewHolder {
        TextView tvCol1, tvCol2, tvCol3, tvCol4;
        View divider;

        public VH(View itemView) {
            super(itemView);
            tvCol1 = itemView.findViewById(R.id.tvDate);
            tvCol2 = itemView.findViewById(R.id.tvOpenPanna);
            tvCol3 = itemView.findViewById(R.id.tvJodi);
            tvCol4 = itemView.findViewById(R.id.tvClosePanna);
            divider = itemView.findViewById(R.id.divider1);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart_row, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ChartModel model = list.get(position);
        holder.tvCol1.setText(model.getCol1());
        holder.tvCol2.setText(model.getCol2());
        holder.tvCol3.setText(model.getCol3());
        holder.tvCol4.setText(model.getCol4());

        // Visible columns depend on the selected tab
        if (tabType == 0) { // 4 columns
            // Each branch sets all three views because holders are recycled; a view hidden for one
            // row would otherwise stay hidden when the holder is reused under another tab.
            holder.tvCol2.setVisibility(View.VISIBLE);
            holder.tvCol4.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        } else if (tabType == 1) { // 3 columns
            holder.tvCol2.setVisibility(View.VISIBLE);
            holder.tvCol4.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
        } else { // 2 columns (Date + values)
            holder.tvCol2.setVisibility(View.GONE);
            holder.tvCol4.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }
}
