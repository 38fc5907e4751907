/*
 * Turns each passbook entry into a row: title, date-time and transaction type are shown as given,
 * the running balance goes through a format string, and the amount is formatted and coloured by
 * the credit flag. Row views are looked up once per holder, so binding only sets text and colour.
 */
package com.norvofen.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds wallet transactions to item_passbook rows: credits in green with "+", debits in red with
 * "-". The list is kept by reference, so outside changes need a notify call to appear.
 */
public class PassbookAdapter extends RecyclerView.Adapter<PassbookAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list object, read live by getItemCount and onBindViewHolder, so a bound
     * position must still be a valid index.
     */
    private final List<PassbookModel> list;

    public PassbookAdapter(Context context, List<PassbookModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for its layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_passbook, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PassbookModel model = list.get(position);

        holder.tvTitle.setText(model.getTitle());
        holder.tvDateTime.setText(model.getDateTime());
        holder.tvType.setText(model.getTransactionType());
        holder.tvBalance.setText(context.getString(R.string.passbook_balance_format, model.getBalance()));

        // Both branches set the colour because holders are reused: a row first bound as a credit
        // would otherwise keep its green on a later debit.
        if (model.isCredit()) {
            holder.tvAmount.setText(context.getString(R.string.passbook_credit_format, model.getAmount()));
            holder.tvAmount.setTextColor(Color.parseColor("#15bd6a"));
        } else {
            holder.tvAmount.setText(context.getString(R.string.passbook_debit_format, model.getAmount()));
            holder.tvAmount.setTextColor(Color.parseColor("#E53935"));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Package-private so onBindViewHolder can set them directly without getters.
         */
        TextView tvTitle, tvDateTime, tvAmount, tvBalance, tvType;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvBalance = itemView.findViewById(R.id.tvBalance);
            tvType = itemView.findViewById(R.id.tvType);
        }
    }
}
