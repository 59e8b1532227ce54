package com.pelranor.local.weather.report.weather.radar.weather.listeners.clock;

/**
 * Told by AdViewHolder.TimeFormatUpdater when the time format changes (onTimeFormatChanged) and on each
 * minute's tick (updateClock).
 */
public interface ClockTickListener {
    default void onTimeFormatChanged() {
    }

    default void updateClock() {
    }
}
