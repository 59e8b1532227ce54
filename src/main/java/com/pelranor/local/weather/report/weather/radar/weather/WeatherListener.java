package com.pelranor.local.weather.report.weather.radar.weather;

/**
 * Told when the lock screen is turned on or off; source is "LOCK_HOME" or "LOCK_SETTINGS".
 */
public interface WeatherListener {
    void onLockStateChanged(boolean isLocked, String source);
}
