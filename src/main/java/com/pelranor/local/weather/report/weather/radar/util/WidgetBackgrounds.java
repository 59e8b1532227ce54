/*
 * Maps a weather status string to a widget background drawable, falling back to the default
 * background for null and for any unmatched status.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import com.pelranor.local.weather.report.weather.radar.R;

public class WidgetBackgrounds {

    /**
     * The null check is needed before the switch, because switching on a null String throws.
     * Matching is exact and case-sensitive, so "Rain" falls through to the default.
     */
    public static int getWidgetBackground(String status) {
        if (status == null) {
            return R.drawable.default_bg_widget;
        }
        switch (status) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;

            case "clear-night":
                return R.drawable.clear_night_widget_bg;

            case "rain":
                return R.drawable.rain_widget_bg;

            case "snow":
                return R.drawable.snow_widget_bg;

            case "sleet":
                return R.drawable.sleet_widget_bg;

            case "wind":
                return R.drawable.wind_widget_bg;

            case "fog":
                return R.drawable.fog_widget_bg;

            case "cloudy":
                return R.drawable.cloudy_widget_bg;

            case "partly-cloudy-day":
                return R.drawable.partly_cloudy_day_widget_bg;

            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;

            case "night":
                return R.drawable.night_widget_bg;

            default:
                return R.drawable.default_bg_widget;
        }
    }

}
