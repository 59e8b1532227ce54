/*
 * Lock-screen page dots; both constructors pass straight to CirclePageIndicator, so measuring,
 * drawing and event forwarding are the same.
 */
package com.pelranor.local.weather.report.weather.radar.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The lock screen's page dots.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
