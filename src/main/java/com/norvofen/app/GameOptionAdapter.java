/*
 * Shows bet options as grid rows and, when one is tapped, maps its internal name to an activity
 * class and launches it with the market details as extras. Each constructor chains to the shorter
 * one, so the two flags stay false and gameId stays -1 unless a longer form sets them.
 * onBindViewHolder hands the bound model to onOptionClicked through a click listener.
 * onOptionClicked either builds an Intent with the shared fields or shows a short toast when no
 * activity matches. The list is held by reference, so the item count follows whatever that list
 * holds.
 */
package com.norvofen.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GameOptionAdapter extends RecyclerView.Adapter<GameOptionAdapter.VH> {

    private final Context context;
    private final List<GameOptionModel> list;
    private final String gameName;
    private final String openTime;
    private final String closeTime;
    /**
     * These defaults hold only for the five-argument constructor; the longer constructors
     * overwrite them after chaining.
     */
    private boolean isGali = false;
    private boolean isStarline = false;
    /**
     * -1 means no game id was given, and it is still sent as the game_id extra.
     */
    private int gameId = -1;

    public GameOptionAdapter(Context context, List<GameOptionModel> list,
                              String gameName, String openTime, String closeTime) {
        this.context   = context;
        this.list      = list;
        this.gameName  = gameName;
        this.openTime  = openTime;
        this.closeTime = closeTime;
    }

    /**
     * Chains first so the final fields are assigned, then overrides the two flags.
     */
    public GameOptionAdapter(Context context, List<GameOptionModel> list,
                              String gameName, String openTime, String closeTime,
                              boolean isGali, boolean isStarline) {
        this(context, list, gameName, openTime, closeTime);
        this.isGali = isGali;
        this.isStarline = isStarline;
    }

    /**
     * Chains through the flag constructor, so all eight values end up set and only gameId is
     * assigned here.
     */
    public GameOptionAdapter(Context context, List<GameOptionModel> list,
                              String gameName, String openTime, String closeTime,
                              boolean isGali, boolean isStarline, int gameId) {
        this(context, list, gameName, openTime, closeTime, isGali, isStarline);
        this.gameId = gameId;
    }

    /**
     * Caches the icon and name views once per inflated row, so binding does not repeat the view
     * lookups.
     */
    public static class VH extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView  tvName;
        public VH(@NonNull View v) {
            super(v);
            ivIcon = v.findViewById(R.id.ivIcon);
            tvName = v.findViewById(R.id.tvName);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself, while passing parent
        // still applies the item layout's params.
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        GameOptionModel m = list.get(position);
        holder.tvName.setText(m.name);
        holder.ivIcon.setImageResource(m.iconRes);
        // The lambda captures this position's model, and a recycled row gets a new listener on
        // every bind.
        holder.itemView.setOnClickListener(v -> onOptionClicked(m, v));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Routes on internalName, not the shown label, so the two may differ. Several names share one
     * activity (SP MOTOR and DP MOTOR both open MotorActivity), and the receiver can tell them
     * apart by the option_name extra.
     */
    public void onOptionClicked(GameOptionModel model, View v) {
        // equals is called on this value, so internalName must be non-null.
        String name = model.internalName;

        Intent intent = null;

        // All four digit variants open SingleDigitActivity.
        if (name.equals("SINGLE") || name.equals("SINGLE DIGIT")
                || name.equals("LEFT DIGIT")
                || name.equals("RIGHT DIGIT")) {

            intent = new Intent(context,
                    SingleDigitActivity.class);

        } else if (name.equals("SINGLE BULK DIGITS")) {

            intent = new Intent(context,
                    SingleBulkActivity.class);

        } else if (name.equals("JODI DIGITS")) {

            intent = new Intent(context,
                    JodiDigitsActivity.class);

        } else if (name.equals("JODI BULK")) {

            intent = new Intent(context,
                    JodiBulkActivity.class);

        } else if (name.equals("SINGLE PANNA")) {

            intent = new Intent(context,
                    SinglePannaActivity.class);

        } else if (name.equals("SINGLE PANNA BULK")) {

            intent = new Intent(context,
                    SinglePannaBulkActivity.class);

        } else if (name.equals("DOUBLE PANNA")) {

            intent = new Intent(context,
                    DoublePannaActivity.class);

        } else if (name.equals("DOUBLE PANNA BULK")) {

            intent = new Intent(context,
                    DoublePannaBulkActivity.class);

        } else if (name.equals("TRIPLE PANNA")) {

            intent = new Intent(context,
                    TriplePannaActivity.class);

        } else if (name.equals("TRIPLE PANNA BULK")) {

            intent = new Intent(context,
                    TriplePannaBulkActivity.class);

        } else if (name.equals("PANEL GROUP")) {

            intent = new Intent(context,
                    PanelGroupActivity.class);

        } else if (name.equals("RED BRACKET")) {

            intent = new Intent(context,
                    RedBracketActivity.class);

        } else if (name.equals("SP DP TP")) {

            intent = new Intent(context,
                    SpDpTpActivity.class);

        } else if (name.equals("CHOICE PANNA")) {

            intent = new Intent(context,
                    ChoicePannaActivity.class);

        } else if (name.equals("SP MOTOR")
                || name.equals("DP MOTOR")) {

            intent = new Intent(context,
                    MotorActivity.class);

        } else if (name.equals("GROUP JODI")) {

            intent = new Intent(context,
                    GroupJodiActivity.class);

        } else if (name.equals("DIGIT PANEL")) {

            intent = new Intent(context,
                    DigitPanelActivity.class);

        } else if (name.equals("ODD EVEN")) {

            intent = new Intent(context,
                    OddEvenActivity.class);

        } else if (name.equals("HALF SANGAM A")
                || name.equals("HALF SANGAM B")
                || name.equals("FULL SANGAM")) {

            // HALF SANGAM A, HALF SANGAM B and FULL SANGAM all open one activity; option_name
            // distinguishes them.
            intent = new Intent(context,
                    SangamActivity.class);

        } else if (name.equals("TWO DIGIT PANEL")) {

            intent = new Intent(context,
                    TwoDigitPanelActivity.class);
        }

        // No branch matched, so nothing is launched and the toast shows the game name with the
        // option's display label.
        if (intent == null) {

            Toast.makeText(context,
                    gameName + " → " + model.name + " (Coming Soon)",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Every launched activity receives the same seven extras, whichever option led there, so
        // receivers can read them uniformly.
        intent.putExtra("game_id", gameId);
        intent.putExtra("game_name", gameName);
        intent.putExtra("option_name", name);
        intent.putExtra("open_time", openTime);
        intent.putExtra("close_time", closeTime);
        intent.putExtra("is_gali", isGali);
        intent.putExtra("is_starline", isStarline);

        // Started from the stored context, which GamePlayActivity supplies as itself.
        context.startActivity(intent);
    }
}
