/*
 * Shows each bet in the given list as a row of digit, points and session label, and reports remove
 * taps to the listener with the row's bound position. The adapter keeps the caller's list object,
 * so the owner changes that list and then notifies the adapter; getItemCount reads its current
 * size.
 */
package com.norvofen.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PannaBetAdapter extends RecyclerView.Adapter<PannaBetAdapter.VH> {

    public interface OnItemRemoveListener { void onRemove(int position); }

    private final List<BetModel> list;
    private final OnItemRemoveListener listener;

    public PannaBetAdapter(List<BetModel> list, OnItemRemoveListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_panna_bet, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        BetModel b = list.get(position);
        h.tvDigit.setText(b.getDigit());
        h.tvPoints.setText(b.getPoints());

        // OPEN, CLOSE and JODI, matched ignoring case, show their localized labels; null shows
        // empty text and any other value shows as stored.
        String type = b.getType();
        if (type == null) {
            h.tvType.setText("");
        } else if (type.equalsIgnoreCase("OPEN")) {
            h.tvType.setText(h.itemView.getContext().getString(R.string.label_open_caps));
        } else if (type.equalsIgnoreCase("CLOSE")) {
            h.tvType.setText(h.itemView.getContext().getString(R.string.label_close_caps));
        } else if (type.equalsIgnoreCase("JODI")) {
            h.tvType.setText(h.itemView.getContext().getString(R.string.jodi_digits_label));
        } else {
            h.tvType.setText(type);
        }

        // The lambda captures position as bound, so it matches the list only until the list
        // changes and rows are rebound.
        h.btnRemove.setOnClickListener(v -> listener.onRemove(position));
    }

    @Override
    public int getItemCount() { return list.size(); }

    public static class VH extends RecyclerView.ViewHolder {
        TextView tvDigit, tvPoints, tvType;
        ImageView btnRemove;

        public VH(View v) {
            super(v);
            tvDigit   = v.findViewById(R.id.tvBetDigit);
            tvPoints  = v.findViewById(R.id.tvBetPoints);
            tvType    = v.findViewById(R.id.tvBetType);
            btnRemove = v.findViewById(R.id.btnRemove);
        }
    }
}
