/*
 * Shows the bets awaiting confirmation as a list, with one row per BetModel giving its digit,
 * points and a type label. The type label is localized for the known types.
 */
package com.norvofen.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConfirmBidAdapter extends RecyclerView.Adapter<ConfirmBidAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list as given, so later changes to it appear only after the
     * caller notifies the adapter.
     */
    private final List<BetModel> betList;

    public ConfirmBidAdapter(List<BetModel> betList) {
        this.betList = betList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bid_confirm_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BetModel model = betList.get(position);
        holder.tvDigit.setText(model.getDigit());
        holder.tvPoints.setText(model.getPoints());
        
        // Type label: OPEN, CLOSE and JODI are localized, others shown as-is
        String type = model.getType();
        // A null type shows an empty label instead of failing.
        if (type == null) {
            holder.tvType.setText("");
        } else if (type.equalsIgnoreCase("OPEN")) {
            holder.tvType.setText(holder.itemView.getContext().getString(R.string.label_open_caps));
        } else if (type.equalsIgnoreCase("CLOSE")) {
            holder.tvType.setText(holder.itemView.getContext().getString(R.string.label_close_caps));
        } else if (type.equalsIgnoreCase("JODI")) {
            holder.tvType.setText(holder.itemView.getContext().getString(R.string.jodi_digits_label));
        } else {
            holder.tvType.setText(type);
        }
    }

    @Override
    public int getItemCount() {
        return betList.size();
    }

    /**
     * Looks up the three row views once per holder so each bind only sets text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDigit, tvPoints, tvType;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDigit = itemView.findViewById(R.id.tvConfirmDigit);
            tvPoints = itemView.findViewById(R.id.tvConfirmPoints);
            tvType = itemView.findViewById(R.id.tvConfirmType);
        }
    }
}
