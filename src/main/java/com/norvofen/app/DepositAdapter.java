/*
 * Binds deposit records to list rows and colors the status label by its outcome. Text comes
 * straight from DepositModel getters, and the background depends on keywords found in the status.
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

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

    private Context context;
    private List<DepositModel> depositList;

    public DepositAdapter(Context context, List<DepositModel> list) {
        this.context = context;
        this.depositList = list;
    }

    @NonNull
    @Override
    public DepositViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context given at construction rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_deposit, parent, false);
        return new DepositViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DepositViewHolder holder, int position) {
        DepositModel model = depositList.get(position);

        holder.tvDateTime.setText(model.getDateTime());
        holder.tvStatus.setText(model.getStatus());
        holder.tvAmount.setText(model.getAmount());
        holder.tvOrderId.setText(model.getOrderId());
        holder.tvType.setText(model.getType());
        holder.tvConfirmTime.setText(model.getConfirmTime());

        // Set dynamic background based on status
        String status = model.getStatus().toUpperCase();
        // FAILED and REJECTED are tested first, so a status that contains both a failure word and
        // a success word gets the failed style.
        if (status.contains("FAILED") || status.contains("REJECTED")) {
            holder.tvStatus.setBackgroundResource(R.drawable.status_failed_bg);
        } else if (status.contains("SUCCESS") || status.contains("APPROVED")) {
            holder.tvStatus.setBackgroundResource(R.drawable.status_success_bg);
        } else if (status.contains("PENDING")) {
            holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
        } else {
            holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
        }
    }

    @Override
    public int getItemCount() {
        return depositList.size();
    }

    public static class DepositViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateTime, tvStatus, tvAmount, tvOrderId, tvType, tvConfirmTime;

        public DepositViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvType = itemView.findViewById(R.id.tvType);
            tvConfirmTime = itemView.findViewById(R.id.tvConfirmTime);
        }
    }
}
