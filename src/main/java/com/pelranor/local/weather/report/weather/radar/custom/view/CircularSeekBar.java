/*
 * Draws the top half of a circle on each onDraw from max and progress; setMax and setProgress only
 * store the value and invalidate. The arc is fitted inside the padding, leaving room for the dot's
 * radius at both sides and at the top. Progress is clamped to 0..max before it becomes a sweep
 * angle.
 */
package com.pelranor.local.weather.report.weather.radar.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half-circle progress arc (the sun's path from sunrise to sunset): a faint track, the part done
 * in colour, and a dot at the current point.
 */
public class CircularSeekBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * A max of 0 or less makes onDraw return early, which also keeps the sweep division off zero.
     */
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.rgb(255, 193, 7));
        pointPaint.setColor(Color.rgb(255, 193, 7));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 6dp dot radius is taken off each side and off the top, so a dot at either end of the
        // arc stays inside the view.
        float pointRadius = 6 * getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pointRadius;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - pointRadius;
        // A half circle is half as tall as it is wide, so the diameter is limited by the width or
        // by twice the height; a 300x100 space gives 200.
        float diameter = Math.min(width, 2 * height);
        if (diameter <= 0 || max <= 0) {
            return;
        }
        // Centres the circle horizontally when the width is the larger bound.
        float left = getPaddingLeft() + pointRadius + (width - diameter) / 2;
        float top = getPaddingTop() + pointRadius;
        oval.set(left, top, left + diameter, top + diameter);
        // With max 100 and progress 25 the sweep is 45 degrees; a progress of 150 is clamped to
        // the full 180 and -10 to 0.
        float sweep = 180f * Math.max(0, Math.min(progress, max)) / max;
        // Start angle 180 is the left end, and canvas angles grow clockwise, so a 180-degree sweep
        // runs over the top to the right end.
        canvas.drawArc(oval, 180, 180, false, trackPaint);
        canvas.drawArc(oval, 180, sweep, false, progressPaint);
        // The dot sits where the coloured arc ends: a 45-degree sweep gives 225 degrees, up and to
        // the left of centre, since screen y grows downward.
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(oval.centerX() + (float) (diameter / 2 * Math.cos(angle)),
                oval.centerY() + (float) (diameter / 2 * Math.sin(angle)), pointRadius, pointPaint);
    }
}
