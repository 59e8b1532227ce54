package com.pelranor.local.weather.report.weather.radar.weather;

/**
 * Told when the lock screen is turned on or off; source is "LOCK_HOME" or "LOCK_SETTINGS".
 */
public interface LockStateListener {
    void onLockStateChanged(boolean isLocked, String source);
}
