package com.pelranor.local.weather.report.weather.radar.weather;

import android.view.View;

/**
 * Told when an hour strip is touched, so the pager behind it can stop taking the gesture; the lock
 * screen's pages are also told when the screen turns on or off.
 */
public interface ScreenStateListener {
    void onViewTouch(View view, int position);

    default void onScreenOn() {
    }

    default void onScreenOff() {
    }
}
