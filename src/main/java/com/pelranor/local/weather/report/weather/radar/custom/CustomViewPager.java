/*
 * A ViewPager whose swiping can be switched off while code can still change the page. Both touch
 * handlers return false when paging is disabled, when there are no child views, when the adapter
 * reports zero pages, or when the superclass throws, so they consume nothing and intercept
 * nothing. Both setCurrentItem overloads log any exception and swallow it instead of passing it
 * on.
 */
package com.pelranor.local.weather.report.weather.radar.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * Defaults to true. It is read on every touch event, so a change applies from the next event.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enable) {
        this.pagingEnabled = enable;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.pagingEnabled) {
            return false;
        }

        try {
            if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                return false;
            }
            return super.onTouchEvent(event);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the gesture to the child views instead of starting a page
        // drag.
        if (!this.pagingEnabled) {
            return false;
        }
        try {
            if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                return false;
            }
            return super.onInterceptTouchEvent(event);
        } catch (Exception ex) {
            return false;
        }
    }
}
