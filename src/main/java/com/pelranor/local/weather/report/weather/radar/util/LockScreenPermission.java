package com.pelranor.local.weather.report.weather.radar.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The draw-over-other-apps permission the lock screen needs; the settings screen answers to the
 * activity with result code 1102.
 */
public class LockScreenPermission {

    public static final int REQUEST_OVERLAY = 1102;

    public static boolean isGranted(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    public static void request(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY);
    }
}
