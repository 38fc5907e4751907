/*
 * Binds each BidHistoryModel in a list to an item_bid_history row. The status text and background
 * are chosen from the model's status string, and for wins the amount is added.
 */
package com.norvofen.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BidHistoryAdapter extends RecyclerView.Adapter<BidHistoryAdapter.ViewHolder> {

    private Context context;
    /**
     * The list is held by reference, not copied; changes made to it by the caller show up after
     * the adapter is notified.
     */
    private List<BidHistoryModel> bidList;

    public BidHistoryAdapter(Context context, List<BidHistoryModel> bidList) {
        this.context = context;
        this.bidList = bidList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_bid_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BidHistoryModel bid = bidList.get(position);

        holder.tvGameName.setText(bid.getGameName());
        holder.tvDigits.setText(bid.getDigits());
        holder.tvPoints.setText(bid.getPoints());
        holder.tvBidType.setText(bid.getBidType());
        holder.tvSession.setText(bid.getSession());
        holder.tvDateTime.setText(bid.getDateTime());

        // Upper-casing makes the match case-insensitive, so "won win" or "Win" is found by
        // contains("WIN").
        String rawStatus = bid.getStatus().toUpperCase();
        String statusText;

        // The match is by substring and WIN is tested first. Any status with neither WIN nor LOSS,
        // including an empty one, shows as pending.
        if (rawStatus.contains("WIN")) {
            statusText = context.getString(R.string.status_win);
            // The amount is added through the status_win_format string only when it is non-empty;
            // otherwise the plain win label stays.
            if (bid.getWinAmount() != null && !bid.getWinAmount().isEmpty()) {
                statusText = context.getString(
                        R.string.status_win_format, statusText, bid.getWinAmount());
            }
            // Each branch sets its own background, so a recycled row never keeps the colour of the
            // bid it showed before.
            holder.tvStatus.setBackgroundResource(R.drawable.status_success_bg);
        } else if (rawStatus.contains("LOSS")) {
            statusText = context.getString(R.string.status_loss);
            holder.tvStatus.setBackgroundResource(R.drawable.status_failed_bg);
        } else {
            statusText = context.getString(R.string.status_pending);
            holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
        }

        holder.tvStatus.setText(statusText);
    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGameName, tvDigits, tvPoints,
                tvBidType, tvSession, tvDateTime, tvStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvGameName = itemView.findViewById(R.id.tvGameName);
            tvDigits   = itemView.findViewById(R.id.tvDigits);
            tvPoints   = itemView.findViewById(R.id.tvPoints);
            tvBidType  = itemView.findViewById(R.id.tvBidType);
            tvSession  = itemView.findViewById(R.id.tvSession);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvStatus   = itemView.findViewById(R.id.tvStatus);
        }
    }
}
