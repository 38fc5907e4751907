/*
 * Draws a coin face scaled to the smaller side of the view and centred in it: a gradient-filled
 * disc with two rim rings, showing "H" over "HEADS" or "T" over "TAILS". setHeads stores the side
 * and calls invalidate, and the next onDraw pass repaints everything from that one boolean.
 */
package com.norvofen.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Casino-style coin: gold gradient + rim + HEADS/TAILS label.
 */
public class CasinoCoinView extends View {

    private Paint coinPaint;
    private Paint rimPaint;
    private Paint textPaint;
    private Paint iconPaint;
    private RectF coinRect;
    /**
     * Defaults to heads, so a view that never gets setHeads shows "H" and "HEADS".
     */
    private boolean isHeads = true;

    public CasinoCoinView(Context context) {
        super(context);
        init();
    }

    public CasinoCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        coinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.parseColor("#FF8F00"));
        rimPaint.setStrokeWidth(8f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#5D4037"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30f);
        textPaint.setFakeBoldText(true);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(Color.parseColor("#E65100"));
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setTextSize(52f);
        iconPaint.setFakeBoldText(true);

        coinRect = new RectF();
    }

    public void setHeads(boolean isHeads) {
        this.isHeads = isHeads;
        // invalidate only schedules a redraw; onDraw reads isHeads when it next runs.
        invalidate();
    }

    public boolean isHeads() {
        return isHeads;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Before layout the view can be 0 wide or high, which would give a negative radius, so
        // drawing is skipped.
        if (w <= 0 || h <= 0) return;

        float size = Math.min(w, h);
        float inset = 8f;
        // The 8-pixel inset on each side leaves room for the rim stroke. For a 200x300 view, size
        // is 200, radius is (200 - 16) / 2 = 92 and the centre is (100, 150), so the 8-wide stroke
        // reaches 96 from the centre, inside the 100 available.
        float radius = (size - inset * 2) / 2f;
        float cx = w / 2f;
        float cy = h / 2f;

        // Outer gradient coin
        Shader shader = new LinearGradient(
                0, 0, size, size,
                new int[]{
                        Color.parseColor("#FFE082"),
                        Color.parseColor("#FFD54F"),
                        Color.parseColor("#FFB300"),
                        Color.parseColor("#FF8F00")
                },
                null, Shader.TileMode.CLAMP
        );
        // The gradient runs diagonally from the view's top-left corner across size pixels in view
        // coordinates and is clamped beyond that; a new shader is built on every draw.
        coinPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, coinPaint);

        // Outer rim ring
        canvas.drawCircle(cx, cy, radius, rimPaint);

        // Inner ring
        float innerRadius = radius * 0.82f;
        // The same stroke paint draws the inner ring at 82% of the radius, 75.44 for a radius of
        // 92.
        canvas.drawCircle(cx, cy, innerRadius, rimPaint);

        // Center icon: H / T
        String symbol = isHeads ? "H" : "T";
        String label = isHeads ? "HEADS" : "TAILS";

        // drawText takes y as the baseline, so the letter sits just above the centre and the
        // label's baseline is 38 pixels below it. With centred alignment, x marks the middle of
        // the text.
        float textY = cy - 6f;
        canvas.drawText(symbol, cx, textY, iconPaint);

        // Label under icon
        float labelY = cy + 38f;
        canvas.drawText(label, cx, labelY, textPaint);
    }
}
