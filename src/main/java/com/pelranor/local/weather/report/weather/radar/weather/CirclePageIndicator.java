/*
 * Draws a row of dots for the pages of a ViewPager, filling the dot of the current page, and
 * passes each page-change event it receives on to an optional second listener. setViewPager makes
 * this view the pager's listener, and each page selection then re-measures and redraws it.
 * onMeasure and onDraw read the pager's adapter afresh through getDotCount and getCurrentDot, so
 * the dots follow adapter changes on the next layout. With an AddressPagerAdapter, count and
 * current index come from its address count and real position instead of the raw pager pages.
 */
package com.pelranor.local.weather.report.weather.radar.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pelranor.local.weather.report.weather.radar.adapters.AddressPagerAdapter;

/**
 * One dot per page of a ViewPager, the current one filled. On an AddressPagerAdapter the dots are
 * the addresses, so its wrap-around copies do not count. Page changes are handed on to the
 * listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * The current page's dot is opaque white; the other dots use pagePaint, white at half alpha
     * (0x80).
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Dot radius in pixels; each dot is one diameter wide, with a gap of one radius to the next.
     */
    private float radius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default is 3 dp turned into pixels, so a density of 2 gives 6 px.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        pagePaint.setColor(0x80FFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager, so it no longer drives this view or reaches the
        // forwarded listener.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        // The argument must not be null, since it is dereferenced here.
        viewPager.addOnPageChangeListener(this);
        // Width depends on the new adapter's dot count, so layout is redone as well as the
        // drawing.
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Both measured size and dot spacing depend on the radius.
        requestLayout();
        invalidate();
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and null stops forwarding.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getDotCount() {
        // Having no pager or no adapter gives 0 dots, so onDraw draws nothing and the width is
        // just the padding.
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) adapter).getAddressCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private int getCurrentDot() {
        // Only called from onDraw once getDotCount is above zero, which needs a pager with an
        // adapter, so viewPager is set here.
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) adapter).getRealPosition(viewPager.getCurrentItem());
        }
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // Count diameters plus count - 1 gaps; 4 dots of radius 6 give 4*12 + 3*6 = 66 px plus
        // padding, and Math.max keeps the gap term at 0 when there are no dots.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize fits the wanted size to the parent's measure spec, so an exact or smaller
        // limit from the parent wins.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        // Centres the row in the full width, ignoring left and right padding, then moves to the
        // first centre; width 100, 4 dots, radius 6: (100 - 66) / 2 + 6 = 23, giving centres 23,
        // 41, 59, 77.
        float startX = (getWidth() - (count * 2 * radius + (count - 1) * radius)) / 2 + radius;
        // Dots hang from the top padding, not from the vertical centre.
        float y = getPaddingTop() + radius;
        int current = getCurrentDot();
        for (int i = 0; i < count; i++) {
            // Only the dot whose index equals the current one is filled; an index outside
            // 0..count-1 leaves all dots hollow.
            canvas.drawCircle(startX + i * step, y, radius, i == current ? fillPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dot count may have changed along with the page, and layout is what re-reads it.
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
