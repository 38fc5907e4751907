/*
 * Shows the digits 0 to 9, each with an amount field, and keeps the typed amounts in betMap keyed
 * by position. Each edit updates the map and recomputes the totals, which go to the listener. The
 * activity reads and prunes the same map through getBetMap, then calls calculateTotals so the
 * totals follow.
 */
package com.norvofen.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class SingleDigitAdapter extends RecyclerView.Adapter<SingleDigitAdapter.ViewHolder> {

    /**
     * Position and digit coincide, so a betMap key is also the digit itself.
     */
    private final String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Holds only non-empty text; text that does not parse still counts as a bid but adds nothing
     * to the points.
     */
    private final Map<Integer, String> betMap = new HashMap<>();
    private final OnBetChangeListener listener;

    public interface OnBetChangeListener {
        void onBetChanged(int totalBids, int totalPoints);
    }

    public SingleDigitAdapter(OnBetChangeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_digit_bet, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvDigit.setText(digits[position]);
        
        // Removing the old watcher first keeps setText from firing it, and keeps recycled rows
        // from piling up watchers that would all write to the map.
        if (holder.textWatcher != null) {
            holder.etPoints.removeTextChangedListener(holder.textWatcher);
        }
        
        holder.etPoints.setText(betMap.getOrDefault(position, ""));
        
        holder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // The position is read at edit time rather than at bind time; NO_POSITION means
                // the row is no longer tied to an item, so the edit is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                
                String points = s.toString();
                if (points.isEmpty()) {
                    betMap.remove(pos);
                } else {
                    betMap.put(pos, points);
                }
                calculateTotals();
            }
        };
        
        holder.etPoints.addTextChangedListener(holder.textWatcher);
    }

    @Override
    public int getItemCount() {
        return digits.length;
    }

    public Map<Integer, String> getBetMap() {
        return betMap;
    }

    /**
     * Counts every entry as a bid but sums only the ones that parse, e.g. {1:"20", 2:"x"} gives 2
     * bids and 20 points.
     */
    public void calculateTotals() {
        int totalBids = betMap.size();
        int totalPoints = 0;
        for (String p : betMap.values()) {
            try {
                totalPoints += Integer.parseInt(p);
            } catch (NumberFormatException ignored) {}
        }
        listener.onBetChanged(totalBids, totalPoints);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDigit;
        EditText etPoints;
        TextWatcher textWatcher;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDigit = itemView.findViewById(R.id.tvDigit);
            etPoints = itemView.findViewById(R.id.etPoints);
        }
    }
}
