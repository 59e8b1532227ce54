package com.pelranor.local.weather.report.weather.radar.weather.listeners.clock;

/**
 * Told by AdViewHolder.TimeFormatUpdater when the time format changes (onDataFailed) and on each
 * minute's tick (onDataReset).
 */
public interface ClockTickListener {
    default void onDataFailed() {
    }

    default void onDataReset() {
    }
}
