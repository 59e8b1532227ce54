package com.pelranor.local.weather.report.weather.radar.weather;

/**
 * Told by the lock-screen pages when the user unlocks, and when the unlock bar is touched.
 */
public interface PageChangeCallback {
    void onUnlocked();

    void onUnlockTouch();
}
