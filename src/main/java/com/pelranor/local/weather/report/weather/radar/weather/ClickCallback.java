package com.pelranor.local.weather.report.weather.radar.weather;

import android.view.View;

/**
 * Told when a view of a list or page is clicked; the flag is the caller's own (12-hour format or long click).
 */
public interface ClickCallback {
    void onViewClick(View view, boolean flag);
}
