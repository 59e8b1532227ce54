package com.pelranor.local.weather.report.weather.radar.weather.listeners.touch;

/**
 * Told by AdViewHolder.AnalyticsTracker when the distance unit changes.
 */
public interface PageTouchListener {
    default void onDistanceUnitChanged() {
    }
}
