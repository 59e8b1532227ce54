/*
 * Lets the user drag a round knob along a rounded track, with position holding the knob's place as
 * a fraction from 0 to 1. A drag only starts on the knob; while it lasts, moves update position.
 * Every end of a drag calls reset, so the knob always goes back to the start, and the
 * OnUnlockListener is called only on a finger lift at 90% of the way or more. Knob size follows
 * the inner height, and its travel is the inner width less one diameter.
 */
package com.pelranor.local.weather.report.weather.radar.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-unlock bar: the knob is dragged along the track; let go at the far end it unlocks,
 * anywhere else it goes back to the start.
 */
public class UnlockBar extends View {

    /**
     * Called from onTouchEvent after the bar has already been reset.
     */
    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnUnlockListener listener;
    /** Knob position, 0 at the start to 1 at the end. */
    private float position;
    private boolean dragging;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        knobPaint.setColor(0xFFFFFFFF);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * Also clears dragging, so later MOVE events of the same gesture are ignored.
     */
    public void reset() {
        position = 0;
        dragging = false;
        invalidate();
    }

    private float knobRadius() {
        // Half the inner height; a height of 60 with 5 px top and bottom padding gives 25.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /** Distance the knob's centre travels along the track. */
    private float travel() {
        // Width 300, 10 px side padding and radius 25 give 300 - 20 - 50 = 230; the floor of 1
        // keeps the division in onTouchEvent from being by zero.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * knobRadius());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is in knob-centre terms, 0 where the centre sits at the start of the track.
        float x = event.getX() - getPaddingLeft() - knobRadius();
        switch (event.getActionMasked()) {
            // The test accepts any touch at or left of the knob's right edge, left of the track
            // included.
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the knob starts a slide.
                dragging = x <= position * travel() + knobRadius();
                // Returning false on DOWN means this view gets no more events of that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // x 115 over travel 230 gives 0.5; past either end it is clamped to 0 or 1.
                    position = Math.max(0, Math.min(1, x / travel()));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                // CANCEL never unlocks, and with travel 230 the knob must be at 207 px or more.
                boolean unlocked = event.getActionMasked() == MotionEvent.ACTION_UP && position >= 0.9f;
                // Reset comes before the callback, so the bar is at the start whatever the
                // listener does.
                reset();
                if (unlocked && listener != null) {
                    listener.onUnlock();
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = knobRadius();
        // Corner radius equals the knob radius, so the track's ends are half circles around the
        // knob.
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // At position 1 the knob's centre reaches the inner right edge minus one radius.
        canvas.drawCircle(getPaddingLeft() + radius + position * travel(), getPaddingTop() + radius, radius, knobPaint);
    }
}
