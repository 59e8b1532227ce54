package com.pelranor.local.weather.report.weather.radar.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.pelranor.local.weather.report.weather.radar.R;

/**
 * Whether the app may post notifications, and the status-bar icon for a temperature.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Icon for a Celsius index: 0..60 above zero, 61..120 for -1..-60. */
    public static int getCelsiusIconRes(int index) {
        return index > 60 && index <= 120 ? R.drawable.ic_notify_temp_below_zero : R.drawable.ic_notify_temp_above_zero;
    }

    /** Icon for a Fahrenheit index: 0..140 above zero, 141..270 for -1..-130. */
    public static int getFahrenheitIconRes(int index) {
        return index > 140 && index <= 270 ? R.drawable.ic_notify_temp_below_zero : R.drawable.ic_notify_temp_above_zero;
    }
}
