/*
 * Binds a list of LanguageModel rows to a RecyclerView. Each row shows the model's name, and a tap
 * hands that same model to the listener given at construction. The adapter keeps the list it was
 * given and reads it on every bind and count.
 */
package com.norvofen.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the languages the app offers. A tap on a row passes that row's language to the listener.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    private final List<LanguageModel> list;
    private final OnLanguageSelectedListener listener;

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(LanguageModel lang);
    }

    public LanguageAdapter(List<LanguageModel> list, OnLanguageSelectedListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext())
                              .inflate(R.layout.item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The model is captured by the click lambda below, so a tap reports the model bound here
        // rather than one looked up at tap time.
        LanguageModel model = list.get(position);

        holder.tvLanguageName.setText(model.getName());
        // The listener is called without a null check, so one must be supplied to the constructor.
        holder.itemView.setOnClickListener(v -> listener.onLanguageSelected(model));
    }

    @Override
    public int getItemCount() { return list.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLanguageName;

        public ViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding does no further view searches.
            tvLanguageName = itemView.findViewById(R.id.tvLanguageName);
        }
    }
}
