/*
 * Draws a prize wheel and animates it so that a chosen sector stops at the top. startSpin works
 * out a final rotation and runs a ValueAnimator that updates currentAngle on each frame, and each
 * update invalidates the view. onDraw then paints the sectors, labels, rim and bulbs rotated by
 * that angle, with the center hub kept upright. Each sector width of rotation plays a short tone
 * and vibration through the ToneGenerator and Vibrator set up in init. At the end, the caller's
 * SpinListener gets back the index it passed in.
 */
package com.norvofen.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class SpinWheelView extends View {

    /**
     * The length of this array sets the sector count and sweep: eight entries make 45 degree
     * sectors, with index 0 starting at three o'clock.
     */
    public static final String[] SECTOR_LABELS = {
            "TRY AGAIN", "2X WIN",
            "- ₹10",     "5X WIN",
            "- ₹20",     "0.5X WIN",
            "- ₹50",     "10X MEGA"
    };

    /**
     * Read modulo its length in onDraw, so any labels past the eighth reuse colors from the start.
     */
    private static final int[] SECTOR_COLORS = {
            Color.parseColor("#EF5350"),
            Color.parseColor("#15BD6A"),
            Color.parseColor("#FFA726"),
            Color.parseColor("#29B6F6"),
            Color.parseColor("#EC407A"),
            Color.parseColor("#AB47BC"),
            Color.parseColor("#FF7043"),
            Color.parseColor("#FFD700")
    };

    private Paint arcPaint;
    private Paint textPaint;
    private Paint rimPaint;
    private Paint bulbPaint;
    private Paint centerGreenPaint;

    private RectF wheelRect;
    private Bitmap centerLogo;

    private float currentAngle = 0f;

    /**
     * The rotation step of the last tick, kept across spins. Starting at -1 makes the first frame
     * of the first spin tick.
     */
    private int lastTickedSector = -1;
    private ToneGenerator toneGen;
    private Vibrator vibrator;
    private boolean soundEnabled = true;

    public SpinWheelView(Context context) {
        super(context);
        init();
    }

    public SpinWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The paints are built once here rather than on every frame. If the logo, tone generator or
     * vibrator can't be obtained, the field is left null, and onDraw and playTickSound skip it.
     */
    private void init() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30f);
        textPaint.setFakeBoldText(true);

        rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.parseColor("#FFD700"));
        rimPaint.setStrokeWidth(16f);

        bulbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bulbPaint.setStyle(Paint.Style.FILL);
        bulbPaint.setColor(Color.WHITE);

        centerGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerGreenPaint.setStyle(Paint.Style.FILL);
        centerGreenPaint.setColor(Color.parseColor("#15BD6A"));

        wheelRect = new RectF();
        
        try {
            centerLogo = BitmapFactory.decodeResource(getResources(), R.drawable.mira_logo);
        } catch (Exception e) {
            centerLogo = null;
        }
        
        try {
            toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
        } catch (Exception e) {
            toneGen = null;
        }
        try {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            vibrator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) return;

        float padding    = 40f;
        // Leaves 20 px on each side for the 16 px rim stroke and 6 px bulbs that reach past the
        // radius. A 1080 by 1200 view gives a 1040 wheel with radius 520.
        float circleSize = Math.min(w, h) - padding;
        float radius     = circleSize / 2f;
        float cx         = w / 2f;
        float cy         = h / 2f;

        wheelRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Everything up to the matching restore is drawn in a frame rotated about the center, so
        // sectors, labels, rim and bulbs turn together.
        canvas.save();
        canvas.rotate(currentAngle, cx, cy);

        float sweepAngle = 360f / SECTOR_LABELS.length;

        for (int i = 0; i < SECTOR_LABELS.length; i++) {
            float startAngle = i * sweepAngle;

            arcPaint.setColor(SECTOR_COLORS[i % SECTOR_COLORS.length]);
            canvas.drawArc(wheelRect, startAngle, sweepAngle, true, arcPaint);

            canvas.save();
            // Turning to the sector's middle lets the label sit on the horizontal axis at 70
            // percent of the radius. The 10 px drop roughly centers the 30 px text on that axis.
            canvas.rotate(startAngle + sweepAngle / 2f, cx, cy);
            canvas.drawText(SECTOR_LABELS[i], cx + radius * 0.70f, cy + 10f, textPaint);
            canvas.restore();
        }

        canvas.drawCircle(cx, cy, radius, rimPaint);

        int bulbCount = 16;
        for (int i = 0; i < bulbCount; i++) {
            float angle = (float) Math.toRadians(i * (360f / bulbCount));
            float bx = cx + (float) Math.cos(angle) * radius;
            float by = cy + (float) Math.sin(angle) * radius;
            bulbPaint.setColor(i % 2 == 0 ? Color.WHITE : Color.parseColor("#FFF176"));
            canvas.drawCircle(bx, by, 6f, bulbPaint);
        }

        // Closes the rotated frame, so the hub and logo stay fixed while the wheel turns beneath
        // them.
        canvas.restore(); 

        float centerRadius = radius * 0.28f;
        canvas.drawCircle(cx, cy, centerRadius + 5f, rimPaint);
        canvas.drawCircle(cx, cy, centerRadius, centerGreenPaint);

        if (centerLogo != null) {
            float iconSize = centerRadius * 0.75f;
            RectF cRect = new RectF(cx - iconSize, cy - iconSize, cx + iconSize, cy + iconSize);
            canvas.drawBitmap(centerLogo, null, cRect, null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // init runs only from the constructors, so after this release the ticks only vibrate.
        if (toneGen != null) toneGen.release();
        toneGen = null;
    }

    public void startSpin(int winningIndex, final SpinListener listener) {
        float sweepAngle = 360f / SECTOR_LABELS.length;
        
        // In canvas degrees 270 is twelve o'clock, and rotating by t moves a sector center c to c
        // + t, so t = 270 - c puts the winner on top. Index 3 has c = 157.5, giving t = 112.5.
        // Index 7 gives -67.5, which wraps to 292.5.
        float targetAngle = 270f - (winningIndex * sweepAngle + sweepAngle / 2f);
        if (targetAngle < 0) targetAngle += 360f;

        // Six full turns make the wheel visibly spin. Because 2160 is a multiple of 360, the last
        // frame's modulo leaves exactly the target angle. Each spin animates from 0.
        float spins = 360f * 6; 
        final float finalAngle = spins + targetAngle;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, finalAngle);
        animator.setDuration(4000);
        // A factor of 2 starts fast and slows sharply, so the ticks bunch early and spread out
        // near the end of the 4 seconds.
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (float) animation.getAnimatedValue() % 360f;
                
                // Counts 45 degree steps of rotation rather than the sector under the top. For
                // example, an angle of 100 is step 2.
                int currentSector = (int) (currentAngle / (360f / SECTOR_LABELS.length));
                if (currentSector != lastTickedSector) {
                    lastTickedSector = currentSector;
                    playTickSound();
                }
                
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator a) {}
            public void onAnimationRepeat(Animator a) {}
            public void onAnimationCancel(Animator a) {}
            @Override
            public void onAnimationEnd(Animator a) {
                if (listener != null) listener.onSpinFinished(winningIndex);
            }
        });
        animator.start();
    }

    /**
     * Turning sound off silences the vibration too. Exceptions from either call are dropped so a
     * tick can't break the update.
     */
    private void playTickSound() {
        if (!soundEnabled) return;
        try {
            if (toneGen != null) {
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 30);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(10);
            }
        } catch (Exception e) {}
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    public interface SpinListener {
        void onSpinFinished(int winningIndex);
    }
}
