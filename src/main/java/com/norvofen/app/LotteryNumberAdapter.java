package com.norvofen.app;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Adapter for the fixed lottery grid of the numbers 1 to 49 (seven rows of seven). At most 13
 * numbers can be selected; a tap on a further number is ignored. The listener hears about every
 * tap, every auto pick and every clear, with the selection sorted ascending.
 */
public class LotteryNumberAdapter extends RecyclerView.Adapter<LotteryNumberAdapter.ViewHolder> {

    public static final int MAX_NUMBER = 49;
    public static final int MAX_SELECTED = 13;

    private final boolean[] selected = new boolean[MAX_NUMBER + 1];
    private int selectedCount = 0;
    private final OnNumberSelectListener listener;

    public interface OnNumberSelectListener {
        void onSelectionChanged(int selectedCount, List<Integer> sortedList);
    }

    public LotteryNumberAdapter(OnNumberSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A new list each call, so callers may keep or change it.
     */
    public List<Integer> getSortedSelectedList() {
        List<Integer> list = new ArrayList<>();
        for (int n = 1; n <= MAX_NUMBER; n++) {
            if (selected[n]) list.add(n);
        }
        return list;
    }

    /**
     * Replaces the current selection with 13 different random numbers.
     */
    public void autoPick13() {
        List<Integer> all = new ArrayList<>();
        for (int n = 1; n <= MAX_NUMBER; n++) all.add(n);
        Collections.shuffle(all, new Random());

        clearSelection();
        for (int i = 0; i < MAX_SELECTED; i++) {
            selected[all.get(i)] = true;
        }
        selectedCount = MAX_SELECTED;
        notifyDataSetChanged();
        notifyListener();
    }

    public void clearAll() {
        clearSelection();
        notifyDataSetChanged();
        notifyListener();
    }

    private void clearSelection() {
        for (int n = 0; n <= MAX_NUMBER; n++) selected[n] = false;
        selectedCount = 0;
    }

    private void notifyListener() {
        if (listener != null) listener.onSelectionChanged(selectedCount, getSortedSelectedList());
    }

    private void toggle(int number) {
        if (selected[number]) {
            selected[number] = false;
            selectedCount--;
        } else if (selectedCount < MAX_SELECTED) {
            selected[number] = true;
            selectedCount++;
        }
        notifyItemChanged(number - 1);
        notifyListener();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_lottery_number, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int number = position + 1;
        holder.tvNumber.setText(String.format("%02d", number));

        // Same two styles as the quantity buttons on the lottery screen.
        if (selected[number]) {
            holder.tvNumber.setBackgroundResource(R.drawable.green_btn);
            holder.tvNumber.setTextColor(Color.WHITE);
        } else {
            holder.tvNumber.setBackgroundResource(R.drawable.btn_quick_amount_bg);
            holder.tvNumber.setTextColor(Color.parseColor("#15bd6a"));
        }

        // The position is read when tapped, so the listener follows the holder's current position.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) toggle(pos + 1);
        });
    }

    @Override
    public int getItemCount() {
        return MAX_NUMBER;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNumber;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNumber = itemView.findViewById(R.id.tvNumber);
        }
    }
}
