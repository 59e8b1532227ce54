package com.pelranor.local.weather.report.weather.radar.util;

import android.content.Context;

/**
 * System bar sizes, for screens that draw under a translucent status or navigation bar.
 */
public class ScreenUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /** 0 when the system does not define the dimension. */
    private static int getSystemDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
