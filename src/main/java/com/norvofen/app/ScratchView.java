package com.norvofen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Silver foil laid over the scratch card. The finger clears the foil along its path. Once the
 * cleared strokes would cover SCRATCH_SHARE of the view (path length times stroke width, overlaps
 * counted twice), the rest of the foil is cleared and the listener is told, at most once until
 * reset() lays a new foil. The first foil cannot be scratched: a card is scratchable only after a
 * reset(), which the screen calls when a card is bought.
 */
public class ScratchView extends View {

    /** Share of the area the strokes must cover before the card counts as scratched. */
    private static final float SCRATCH_SHARE = 0.5f;

    private Paint foilPaint;
    private Paint textPaint;
    private Paint clearPaint;
    private Path scratchPath;
    private Bitmap foilBitmap;
    private Canvas foilCanvas;

    private float lastX, lastY;
    private float scratchedLength = 0f;
    private boolean isRevealed = false;
    private boolean isScratchable = false;
    private OnScratchListener listener;

    public interface OnScratchListener {
        void onScratched();
    }

    public ScratchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        foilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foilPaint.setColor(Color.parseColor("#B0BEC5"));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#455A64"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setFakeBoldText(true);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setStrokeJoin(Paint.Join.ROUND);
        clearPaint.setStrokeWidth(36f * getResources().getDisplayMetrics().density);

        scratchPath = new Path();
    }

    public void setOnScratchListener(OnScratchListener listener) {
        this.listener = listener;
    }

    /**
     * Lays a fresh foil over the whole card and allows one more onScratched.
     */
    public void reset() {
        scratchPath.reset();
        scratchedLength = 0f;
        isRevealed = false;
        isScratchable = true;
        drawFoil();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        foilBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        foilCanvas = new Canvas(foilBitmap);
        // A resize keeps an uncovered card uncovered.
        if (!isRevealed) drawFoil();
    }

    private void drawFoil() {
        if (foilCanvas == null) return;
        foilCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (isRevealed) return;
        foilCanvas.drawRect(0, 0, foilBitmap.getWidth(), foilBitmap.getHeight(), foilPaint);
        float y = foilBitmap.getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        foilCanvas.drawText(getContext().getString(R.string.scratch_here), foilBitmap.getWidth() / 2f, y, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (foilBitmap != null) canvas.drawBitmap(foilBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isScratchable || foilCanvas == null) return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture away mid-scratch.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                scratchPath.reset();
                scratchPath.moveTo(x, y);
                // A dot for a plain tap, so every touch clears something.
                scratchPath.lineTo(x + 0.1f, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                scratchPath.lineTo(x, y);
                scratchedLength += (float) Math.hypot(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return true;
        }

        foilCanvas.drawPath(scratchPath, clearPaint);
        checkScratched();
        invalidate();
        return true;
    }

    private void checkScratched() {
        float area = (float) getWidth() * getHeight();
        if (area <= 0) return;
        if (scratchedLength * clearPaint.getStrokeWidth() >= SCRATCH_SHARE * area) {
            isRevealed = true;
            isScratchable = false;
            drawFoil();
            if (listener != null) listener.onScratched();
        }
    }
}
