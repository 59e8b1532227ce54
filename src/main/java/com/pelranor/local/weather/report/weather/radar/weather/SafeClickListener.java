package com.pelranor.local.weather.report.weather.radar.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming within a second of the last one it took, so a double
 * tap does not open a screen twice.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000;

    private long lastClickTime;

    public abstract void onSafeClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick(v);
    }
}
