/*
 * Draws one die face as a rounded square in the top-left square of the view, whose side equals the
 * smaller dimension, with white pips laid out for the current value. setDiceValue clamps and
 * stores the value and asks for a redraw. onDraw derives every size from that side length, and
 * drawPip paints each pip with a small shadow under it.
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
 * Casino-style dice with gradient + white pips.
 */
public class CasinoDiceView extends View {

    private Paint dicePaint;
    private Paint pipPaint;
    private Paint shadowPaint;
    private RectF diceRect;
    /**
     * setDiceValue keeps this in 1..6, so the switch in onDraw always matches a case.
     */
    private int diceValue = 1; // 1..6

    public CasinoDiceView(Context context) {
        super(context);
        init();
    }

    public CasinoDiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        pipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pipPaint.setColor(Color.WHITE);
        pipPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.parseColor("#44000000"));

        diceRect = new RectF();
    }

    public void setDiceValue(int value) {
        // Out-of-range input is clamped rather than rejected: 0 becomes 1, 9 becomes 6, and 4
        // stays 4.
        this.diceValue = Math.max(1, Math.min(6, value));
        invalidate();
    }

    public int getDiceValue() {
        return diceValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        float size = Math.min(w, h);
        float pad = 6f;
        // The body is anchored at the top-left with a 6-pixel pad, not centred in a wider or
        // taller view; for size 100 it spans 6 to 94 on both axes.
        diceRect.set(pad, pad, size - pad, size - pad);

        // Red gradient dice body
        Shader shader = new LinearGradient(
                0, 0, size, size,
                new int[]{
                        Color.parseColor("#FF1744"),
                        Color.parseColor("#D50000"),
                        Color.parseColor("#8E0000")
                },
                null, Shader.TileMode.CLAMP
        );
        dicePaint.setShader(shader);
        // Corner radius scales with the side, giving 22 for size 100.
        float r = size * 0.22f;
        canvas.drawRoundRect(diceRect, r, r, dicePaint);

        // Pips
        float cx = size / 2f;
        float cy = size / 2f;
        float pipR = size * 0.085f;
        // Pip radius and offset also scale with size. For size 100, pips have radius 8.5 and sit
        // at 25, 50 or 75 on each axis, since the centre is 50 and gap is 25.
        float gap = size * 0.25f;

        switch (diceValue) {
            case 1:
                // A lone pip is drawn 1.25 times larger, 10.625 for size 100.
                drawPip(canvas, cx, cy, pipR * 1.25f);
                break;
            case 2:
                drawPip(canvas, cx - gap, cy - gap, pipR);
                drawPip(canvas, cx + gap, cy + gap, pipR);
                break;
            case 3:
                drawPip(canvas, cx - gap, cy - gap, pipR);
                drawPip(canvas, cx, cy, pipR);
                drawPip(canvas, cx + gap, cy + gap, pipR);
                break;
            case 4:
                drawPip(canvas, cx - gap, cy - gap, pipR);
                drawPip(canvas, cx + gap, cy - gap, pipR);
                drawPip(canvas, cx - gap, cy + gap, pipR);
                drawPip(canvas, cx + gap, cy + gap, pipR);
                break;
            case 5:
                drawPip(canvas, cx - gap, cy - gap, pipR);
                drawPip(canvas, cx + gap, cy - gap, pipR);
                drawPip(canvas, cx, cy, pipR);
                drawPip(canvas, cx - gap, cy + gap, pipR);
                drawPip(canvas, cx + gap, cy + gap, pipR);
                break;
            case 6:
                drawPip(canvas, cx - gap, cy - gap, pipR);
                drawPip(canvas, cx + gap, cy - gap, pipR);
                // Six fills the middle row of the left and right columns instead of drawing a
                // centre pip.
                drawPip(canvas, cx - gap, cy, pipR);
                drawPip(canvas, cx + gap, cy, pipR);
                drawPip(canvas, cx - gap, cy + gap, pipR);
                drawPip(canvas, cx + gap, cy + gap, pipR);
                break;
        }
    }

    private void drawPip(Canvas canvas, float x, float y, float pipR) {
        // The shadow circle is drawn first and 2 pixels lower, so the white pip covers all of it
        // except its bottom edge.
        canvas.drawCircle(x, y + 2f, pipR, shadowPaint);
        canvas.drawCircle(x, y, pipR, pipPaint);
    }
}
