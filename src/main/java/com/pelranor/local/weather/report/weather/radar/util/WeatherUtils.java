/*
 * Static helpers for a weather app: connectivity, GPS, overlay-permission and service checks;
 * mapping of condition codes and English summaries to drawables and localized strings;
 * imperial-to-metric conversions and unit labels; a gzip, Base64 and random-padding text packing
 * pair; widget refresh broadcasts; preference-backed settings and saved-address lookup. Most
 * methods are independent and catch their own exceptions, returning a fallback such as false, "",
 * null or the input unchanged. encodeString and decodeString share a layout: 5 padding characters,
 * 10 data characters, 5 padding, the rest of the data, then 5 padding. Two static fields hold
 * state shared by every caller: one progress dialog and a widget refresh counter.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.Precipitation;
import com.pelranor.local.weather.report.weather.radar.models.Pressure;
import com.pelranor.local.weather.report.weather.radar.models.WindSpeed;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.news.ScreenStateReceiver;
import com.pelranor.local.weather.report.weather.radar.units.RadarTypeUtils;
import com.pelranor.local.weather.report.weather.radar.service.LockScreen;
import com.pelranor.local.weather.report.weather.radar.widgets.KWidgetProvider;
import com.pelranor.local.weather.report.weather.radar.widgets.NewWidgetProviderTrans;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetProvider;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetProviderTrans;
import com.utility.DebugLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * All members are static, so the two mutable fields below are shared process-wide by every caller
 * of this class.
 */
public class WeatherUtils {

    /**
     * The single dialog created by showProgress and cleared by dismissProgress; null whenever no
     * dialog is tracked.
     */
    private static ProgressDialog progressDialog;

    /**
     * Counts calls to refreshWidgetsPeriodically; a value divisible by 5, including the initial 0,
     * triggers a full widget refresh.
     */
    private static int refreshCounter = 0;

    /**
     * Returns true only when an active network exists and reports itself connected; any exception,
     * such as a null ConnectivityManager, yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is called twice, so the null check and the isConnected call can
            // see different snapshots if the network changes in between.
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                result = true;
            } else {
                result = false;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sizes a view as a percentage of the full display, not of its parent. Pass -1 to leave a
     * dimension untouched. On a 1080×1920 screen, width 50 and height 30 give 540 px and 576 px.
     */
    public static void setViewSizePercent(Context context, View view,
                                          int width, int height) {
        DisplayMetrics display = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(display);
        int h = display.heightPixels;
        int w = display.widthPixels;
        if (height != -1) {
            // Integer division truncates. A 1917 px display at 30 gives 575100/100 = 575 px.
            view.getLayoutParams().height = (h * height) / 100;
        }
        if (width != -1) {
            view.getLayoutParams().width = (w * width) / 100;
        }
    }

    /**
     * Pads only 0 through 9 with a leading zero: 7 gives "07" and 12 gives "12". Negative values
     * are left as they are, so -3 gives "-3".
     */
    public static String formatTwoDigits(long value) {
        String s = String.valueOf(value);
        if (value < 10 && value >= 0) {
            s = "0" + value;
        }
        return s;
    }

    /**
     * Maps a condition code to a widget background drawable. A null or unlisted code keeps the
     * default background.
     */
    public static int getWidgetBackgroundRes(String weatherCondition) {
        int id = R.drawable.default_bg_widget;
        if (weatherCondition == null) {
            return id;
        }
        switch (weatherCondition) {
            case "night":
                id = R.drawable.night_widget_bg;
                break;
            case "cloudy":
                id = R.drawable.cloudy_widget_bg;
                break;
            case "clear-day":
                id = R.drawable.clear_day_widget_bg;
                break;
            case "clear-night":
                id = R.drawable.clear_night_widget_bg;
                break;
            case "fog":
                id = R.drawable.fog_widget_bg;
                break;
            case "wind":
                id = R.drawable.wind_widget_bg;
                break;
            case "partly-cloudy-day":
                id = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                id = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "sleet":
                id = R.drawable.sleet_widget_bg;
                break;
            case "snow":
                id = R.drawable.snow_widget_bg;
                break;
            case "rain":
                id = R.drawable.rain_widget_bg;
                break;
        }
        return id;
    }

    /**
     * Small-icon variant. Null, "sleet" and any code not listed fall to the cloudy icon.
     */
    public static int getMinIconRes(String icon) {
        if (icon == null) {
            return R.drawable.ic_cloudy_min;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_sun_min;
            case "clear-night":
                return R.drawable.sleep_min;
            case "rain":
                return R.drawable.rain_min;
            case "snow":
                return R.drawable.snow_min;
            case "wind":
                return R.drawable.wind_min;
            case "fog":
                return R.drawable.ic_fog_min;
            case "cloudy":
                return R.drawable.ic_cloudy_min;
            case "partly-cloudy-day":
                return R.drawable.partly_day_min;
            case "partly-cloudy-night":
                return R.drawable.partly_night_min;
            default:
                return R.drawable.ic_cloudy_min;
        }
    }

    /**
     * Full-screen background for a condition code. Null or an unknown code keeps bg1.
     */
    public static int getBackgroundRes(String weatherCondition) {
        int id = R.drawable.bg1;
        if (weatherCondition == null) {
            return id;
        }
        switch (weatherCondition) {
            case "clear-day":
                id = R.drawable.clear_day_bg;
                break;
            case "rain":
                id = R.drawable.rain_bg;
                break;
            case "snow":
                id = R.drawable.snow_bg;
                break;
            case "sleet":
                id = R.drawable.sleet_bg;
                break;
            case "wind":
                id = R.drawable.wind_bg;
                break;
            case "fog":
                id = R.drawable.fog_bg;
                break;
            case "cloudy":
                id = R.drawable.cloudy_bg;
                break;
            case "partly-cloudy-day":
                id = R.drawable.partly_cloudy_day_bg;
                break;
            case "partly-cloudy-night":
                id = R.drawable.partly_cloudy_night_bg;
                break;
            case "clear-night":
                id = R.drawable.clear_night_bg;
                break;
            case "night":
                id = R.drawable.night_bg;
                break;
        }
        return id;
    }

    /**
     * Translates an English summary. A null summary or context yields "". A known phrase becomes
     * its localized string. Other text that contains "and" is split and each side translated.
     * Anything else is returned unchanged.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null || context == null) return "";
        try {
            int summaryCode = -1;
            // Known summaries are mapped first to a code and then to a localized string. An
            // unknown summary leaves summaryCode at -1 and falls through to the compound handling below.
            switch (summary) {
                case "Partly Cloudy":
                    summaryCode = 0;
                    break;
                case "Overcast":
                    summaryCode = 1;
                    break;
                case "Clear":
                    summaryCode = 2;
                    break;
                case "Mostly Cloudy":
                    summaryCode = 3;
                    break;
                case "Drizzle":
                    summaryCode = 4;
                    break;
                case "Light Rain":
                    summaryCode = 5;
                    break;
                case "Heavy Rain":
                    summaryCode = 6;
                    break;
                case "Rain and Breezy":
                    summaryCode = 7;
                    break;
                case "Rain":
                    summaryCode = 8;
                    break;
                case "Humid":
                    summaryCode = 9;
                    break;
                case "Humid and Partly Cloudy":
                    summaryCode = 10;
                    break;
                case "Foggy":
                    summaryCode = 11;
                    break;
                case "Breezy":
                    summaryCode = 12;
                    break;
            }
            // Code -1, from an unknown summary, matches no case and reaches the default branch, so
            // execution continues to the compound handling.
            switch (summaryCode) {
                case 0:
                    return context.getString(R.string.txt_partly_cloudy);
                case 1:
                    return context.getString(R.string.txt_overcast);
                case 2:
                    return context.getString(R.string.Clear);
                case 3:
                    return context.getString(R.string.txt_mostly_cloudy);
                case 4:
                    return context.getString(R.string.txt_dizzle);
                case 5:
                    return context.getString(R.string.txt_light_rain);
                case 6:
                    return context.getString(R.string.heavy_rain);
                case 7:
                    return context.getString(R.string.txt_rain_breezy);
                case 8:
                    return context.getString(R.string.txt_rain);
                case 9:
                    return context.getString(R.string.Humid_str);
                case 10:
                    return context.getString(R.string.Humid_cloud_str);
                case 11:
                    return context.getString(R.string.Foggy_str);
                case 12:
                    return context.getString(R.string.Breezy_str);
                default:
                    break;
            }
            // Example: "Windy and Overcast" has "and" at index 6, so part1 is "Windy" and part2
            // starts at 6+3+1 = 10, giving "Overcast". The result is "Windy & " plus the localized
            // overcast text, because translateCondition returns unknown words unchanged.
            if (summary != null && summary.contains("and")) {
                try {
                    int andIndex = summary.indexOf("and");
                    String part1 = summary.substring(0, andIndex).trim();
                    // The +1 skips the space after "and". If the summary ends right at "and", as
                    // in "Rain and", the start index passes the length, substring throws, and the
                    // inner catch leaves the original summary.
                    String part2 = summary.substring(andIndex + "and".length() + 1).trim();
                    summary = translateCondition(part1, context) + " & " + translateCondition(part2, context);
                } catch (Exception e) {
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return summary;
    }

    /**
     * Same phrase table as translateSummary, with no compound splitting. An unknown condition is
     * returned as given, and a null argument gives "".
     */
    public static String translateCondition(String condition, Context context) {
        if (condition == null || context == null) return "";
        switch (condition) {
            case "Partly Cloudy":
                return context.getString(R.string.txt_partly_cloudy);
            case "Overcast":
                return context.getString(R.string.txt_overcast);
            case "Clear":
                return context.getString(R.string.Clear);
            case "Mostly Cloudy":
                return context.getString(R.string.txt_mostly_cloudy);
            case "Drizzle":
                return context.getString(R.string.txt_dizzle);
            case "Light Rain":
                return context.getString(R.string.txt_light_rain);
            case "Heavy Rain":
                return context.getString(R.string.heavy_rain);
            case "Rain and Breezy":
                return context.getString(R.string.txt_rain_breezy);
            case "Rain":
                return context.getString(R.string.txt_rain);
            case "Humid":
                return context.getString(R.string.Humid_str);
            case "Humid and Partly Cloudy":
                return context.getString(R.string.Humid_cloud_str);
            case "Foggy":
                return context.getString(R.string.Foggy_str);
            case "Breezy":
                return context.getString(R.string.Breezy_str);
        }
        return condition;
    }

    /**
     * Parses the JSON text into a JsonObject first, then binds that tree to WeatherEntity through
     * a TypeToken. Any parse or binding exception is printed and null is returned.
     */
    public static WeatherEntity parseWeather(String response) {
        WeatherEntity weatherEntity = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<WeatherEntity>() {
            }.getType();
            weatherEntity = gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return weatherEntity;
    }

    /**
     * Large-icon counterpart of getMinIconRes. Null and any unlisted code, including "sleet", give
     * the cloudy icon.
     */
    public static int getMaxIconRes(String icon) {
        if (icon == null) {
            return R.drawable.ic_cloudy_max;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_sun_max;
            case "clear-night":
                return R.drawable.ic_sleep_max;
            case "rain":
                return R.drawable.ic_rain_max;
            case "snow":
                return R.drawable.ic_snow_max;
            case "wind":
                return R.drawable.ic_wind_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "cloudy":
                return R.drawable.ic_cloudy_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * Does nothing, even for show, when the activity has no focused view. Hiding needs that view's
     * window token.
     */
    public static void toggleKeyboard(Activity activity, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() == null) {
            return;
        }
        if (show)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        else
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public static String formatAtm(double hpa) {
        // 1013.25 hPa × 0.000987 ≈ 1.00008, printed "1.000". String.format uses the default
        // locale, so the decimal separator may be a comma in these three formatters.
        return String.format("%.3f", 0.000987 * hpa);
    }

    public static String formatMmHg(double hpa) {
        // 1013.25 hPa × 0.7500616 ≈ 759.9999, printed "760.000".
        return String.format("%.3f", 0.7500616 * hpa);
    }

    /**
     * This multiplies by 0.1 (hPa to kPa), so 1013.25 gives "101.325".
     */
    public static String formatKpa(double hpa) {
        return String.format("%.3f", 0.1 * hpa);
    }

    /**
     * time is in Unix seconds and is multiplied by 1000 for Calendar. The weekday is taken in the
     * given zone, so one instant can fall on different days in different zones. An unrecognized
     * zone ID makes TimeZone.getTimeZone return GMT.
     */
    public static String getDayName(long time, String timeZone, Context context) {
        String dateName = "";
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(time * 1000);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                dateName = context.getString(R.string.day_sunday);
                break;
            case Calendar.MONDAY:
                dateName = context.getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                dateName = context.getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dateName = context.getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                dateName = context.getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                dateName = context.getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                dateName = context.getString(R.string.day_saturday);
                break;
        }
        return dateName;
    }

    public static String getWindDirection(double degree, Context context) {
        // Sixteen localized compass points, ordered clockwise from north in 22.5° steps. All of
        // them are resolved from resources on every call.
        String[] directions = {
                context.getString(R.string.direction_north),
                context.getString(R.string.direction_north_north_east),
                context.getString(R.string.direction_north_east),
                context.getString(R.string.direction_east_north_east),
                context.getString(R.string.direction_east),
                context.getString(R.string.direction_east_south_east),
                context.getString(R.string.direction_south_east),
                context.getString(R.string.direction_south_south_east),
                context.getString(R.string.direction_south),
                context.getString(R.string.direction_south_south_west),
                context.getString(R.string.direction_south_west),
                context.getString(R.string.direction_west_south_west),
                context.getString(R.string.direction_west),
                context.getString(R.string.direction_west_north_west),
                context.getString(R.string.direction_north_west),
                context.getString(R.string.direction_north_norh_west)
        };
        // Adding 11.25 centres each 22.5° sector on its compass point. 350° gives 361.25/22.5 =
        // 16.05, truncated to 16, and 16 % 16 = 0, which is north. 100° gives 111.25/22.5 ≈ 4.94,
        // so index 4, east. The modulo wraps 360° and above.
        return directions[(int) ((degree + 11.25) / 22.5) % 16];
    }

    public static String getWindDirectionCode(double degree, Context context) {
        String[] directions = {"N", "NNE", "NE",
                "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W",
                "WNW", "NW", "NNW"};
        // Same sector arithmetic as getWindDirection, returning fixed English abbreviations
        // instead of localized text. For example, 200° gives 211.25/22.5 ≈ 9.39, so index 9,
        // "SSW".
        return directions[(int) ((degree + 11.25) / 22.5) % 16];
    }

    /**
     * Compares each running process name with processName exactly, case included. Returns true on
     * the first match.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
        for (int i = 0; i < processList.size(); i++) {
            if (processList.get(i).processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23 there is no runtime overlay permission check, so true is returned there. A null
     * context gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        if (context == null) { // check preconditions
            return false;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // check android version
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * Opens the system overlay-permission screen for this package. From an Activity it uses
     * startActivityForResult, so the result arrives in that activity with the REQUEST_OVERLAY
     * code. Any exception is swallowed.
     */
    public static void requestOverlayPermission(Context context) {
        if (context == null) return; // check preconditions
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, LockScreenPermission.REQUEST_OVERLAY);
            } else {
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Encodes as UTF-8 form data. Null is returned as null, and an encoding failure returns the
     * input unchanged.
     */
    public static String urlEncode(String url) {
        String encodedUrl = url;
        try {
            if (url != null)
                encodedUrl = URLEncoder.encode(url, "utf-8");
        } catch (Exception ignored) {
        }
        return encodedUrl;
    }

    /**
     * Inverse of urlEncode, with the same null and failure pass-through. "+" decodes to a space.
     */
    public static String urlDecode(String url) {
        String decodedUrl = url;
        try {
            if (url != null)
                decodedUrl = URLDecoder.decode(url, "utf-8");
        } catch (Exception ignored) {
        }
        return decodedUrl;
    }

    /**
     * Matches by the service's fully qualified class name against every running service the system
     * reports, and logs the first match.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                DebugLog.loge(service.service.getClassName() + " is running");
                return true;
            }
        }
        return false;
    }

    /**
     * Stops LockScreen only when isServiceRunning reports it. Errors from either step are
     * swallowed.
     */
    public static void stopLockScreen(Context context) {
        try {
            if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
                Intent intent = new Intent(context, LockScreen.class);
                context.stopService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    public static String encodeString(String plainText) {
        final int RANDOM_SIZE = 5;

        // The text is gzip-compressed as UTF-8 and then Base64-encoded. The gzip header alone is
        // 10 bytes, so the Base64 text is always longer than the 10 characters sliced next.
        // Base64.DEFAULT breaks lines every 76 characters.
        String gzipString = Base64.encodeToString(gzipCompress(plainText), Base64.DEFAULT);

        // random padding is inserted after the first 10 characters and around the whole text
        String cw = gzipString.substring(0, 10) + randomAlphanumeric(RANDOM_SIZE) + gzipString.substring(10);
        cw = randomAlphanumeric(RANDOM_SIZE) + cw + randomAlphanumeric(RANDOM_SIZE);
        // Removes the line breaks Base64.DEFAULT inserted. This happens after the padding is
        // added, which is fine because the first line is 76 characters long and the 10-character
        // cut falls inside it.
        cw = cw.replace("\n", "");
        // URL-encoding turns Base64 "+", "/" and "=" into percent escapes. The alphanumeric
        // padding passes through unchanged.
        String wengweng = urlEncode(cw);
        return wengweng;
    }

    /**
     * Reverses encodeString's layout on the raw characters. The input must already have its outer
     * URL encoding removed, because the slicing counts characters before any decoding. Null or
     * empty input gives null.
     */
    public static String decodeString(String encodedText) {
        if (encodedText == null || encodedText.isEmpty()) return null;
        final int RANDOM_SIZE = 5;
        try {
            // Drops the 5 trailing padding characters first, then the 5 leading ones. For a padded
            // string of length 40, this leaves characters 5 to 34, a length of 30.
            encodedText = encodedText.substring(0, encodedText.length() - RANDOM_SIZE);
            encodedText = encodedText.substring(RANDOM_SIZE);
            String cw;
            StringBuilder builder = new StringBuilder();
            builder.append(encodedText.substring(0, 10));
            // Skips indexes 10 to 14, the padding encodeString inserted after the first 10 data
            // characters, and joins the two data pieces.
            builder.append(encodedText.substring(10 + RANDOM_SIZE));
            cw = builder.toString();
            // Base64-decodes, then gunzips. If the bytes lack the gzip magic, gzipDecompress
            // returns them as a plain string instead.
            cw = gzipDecompress(Base64.decode(cw, Base64.DEFAULT));
            // URL-decodes the decompressed text itself, so any "+" or %xx sequence in the original
            // plain text is decoded here as well.
            cw = urlDecode(cw);
            return cw;
        } catch (Exception ex) {
            // Any failure, such as input shorter than 20 characters or malformed Base64, returns
            // null.
            return null;
        }
    }

    /**
     * Returns the gzip bytes of the UTF-8 text. A null input or any I/O error returns null.
     */
    private static byte[] gzipCompress(String plainText) {
        byte[] output = null;
        try {
            ByteArrayOutputStream obj = new ByteArrayOutputStream(plainText.length());
            GZIPOutputStream gzip = new GZIPOutputStream(obj);
            gzip.write(plainText.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer. It must happen before toByteArray, or
            // the captured bytes would be an incomplete gzip stream.
            gzip.close();
            output = obj.toByteArray();
            obj.close();
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * Empty or null input gives "". Errors part-way leave output at "", because output is assigned
     * only after reading finishes.
     */
    private static String gzipDecompress(byte[] inputBytes) {
        if (inputBytes == null || inputBytes.length == 0) return "";
        String output = "";
        try {
            if (isGzipped(inputBytes)) {
                GZIPInputStream gstream = new GZIPInputStream(new ByteArrayInputStream(inputBytes));
                BufferedReader bf = new BufferedReader(new InputStreamReader(gstream, "UTF-8"));
                String line;
                StringBuffer outStr = new StringBuffer();
                // readLine strips line terminators, so multi-line text comes back with its lines
                // joined and no separators.
                while ((line = bf.readLine()) != null) {
                    outStr.append(line);
                }
                output = outStr.toString();
            } else {
                // Non-gzip bytes are decoded with the platform default charset, not UTF-8.
                output = new String(inputBytes);
            }
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * GZIP_MAGIC is stored low byte first, so the first byte must equal its low 8 bits and the
     * second its high 8 bits. Input shorter than 2 bytes throws, and the caller's catch turns that
     * into "".
     */
    private static boolean isGzipped(byte[] inputBytes) {
        return (inputBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) &&
                (inputBytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    /**
     * Builds a string of randomLength characters drawn uniformly from the 62 digits and letters,
     * using a new SecureRandom on each call.
     */
    private static String randomAlphanumeric(int randomLength) {
        final String ALPHAMUMERIC_STRING = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        StringBuffer randStr = new StringBuffer();
        for (int i = 0; i < randomLength; i++) {
            // nextInt(62) returns 0 to 61, always a valid index into the alphabet.
            int number = random.nextInt(ALPHAMUMERIC_STRING.length());
            char ch = ALPHAMUMERIC_STRING.charAt(number);
            randStr.append(ch);
        }
        return randStr.toString();
    }

    /**
     * time is in epoch milliseconds here, unlike getDayName's seconds. SimpleDateFormat accepts
     * the Long as a Number and uses the default locale and time zone.
     */
    public static String formatDate(long time, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(time);
    }

    /**
     * Only one dialog is tracked, so a second call replaces the first. Exceptions from a context
     * that cannot show windows are swallowed.
     */
    public static void showProgress(Context context, String msg) {
        // Dismisses and drops any earlier dialog before the static field is overwritten, so a
        // visible dialog is not left without a reference.
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the field even when the dialog was no longer showing, so a later showProgress starts
     * fresh.
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Dialog with only a localized OK button that closes when tapped outside. Null if building
     * fails.
     */
    public static MaterialDialog buildOkDialog(Context context) {
        MaterialDialog materialDialog = null;
        try {
            materialDialog = new MaterialDialog.Builder(context).canceledOnTouchOutside(true)
                    .positiveText(context.getString(R.string.lbl_ok))
                    .build();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return materialDialog;
    }


    public static double milesToKm(double miles) {
        // Divides by miles per kilometre: 10 miles / 0.62137 ≈ 16.093 km.
        return miles / 0.62137;
    }

    /**
     * Uses the same factor as milesToKm because the per-hour part cancels. 10 mph gives about
     * 16.09 km/h, which formatWindSpeed rounds to 16.
     */
    public static double mphToKmh(double mph) {
        // km/h = miles/0.6214
        return mph / 0.62137;
    }

    /**
     * 10 mph × 1000 / 2236.932 ≈ 4.4704 m/s.
     */
    public static double mphToMps(double mph) {
        // m/s = mph*1000/2236.932;
        return mph * 1000 / 2236.932;
    }

    /**
     * Uses the exact mile length of 1609.344 m: 10 / 3600 × 1609.344 = 4.4704 m/s. formatWindSpeed
     * uses this version, not mphToMps.
     */
    public static double mphToMpsExact(double mph) {
        // m/s = mph/3600 * 1609.344;
        return mph / 3600 * 1609.344;
    }

    /**
     * 10 mph × 0.86897624 ≈ 8.69 knots.
     */
    public static double mphToKnots(double mph) {
        // miles / 1.15078;
        return mph * 0.86897624190065;
    }

    /**
     * 60 mph × 1.46666667 ≈ 88.0 ft/s.
     */
    public static double mphToFtPerSec(double mph) {
        return mph * 1.46666667;
    }

    /**
     * 1 inch / 0.03937 ≈ 25.4001 mm, a tiny excess over the exact 25.4.
     */
    public static double inchesToMm(double inches) {
        //	1 mm = 1 / 25.4 inches
        //	1 inches = 25.4 mm
        return inches / 0.03937;
    }

    /**
     * 212 °F gives (212 − 32) / 1.8 = 100 °C, and 50 °F gives 10 °C.
     */
    public static double fahrenheitToCelsius(double f) {
        return (f - 32) / 1.8;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider. Network-based location being on does not count.
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void loadImage(Context context, int id, ImageView imageView) {
        if (context == null) return;
        try {
            // The same resource is the image, the placeholder and the error drawable, so the view
            // shows it whatever Glide's load outcome. centerCrop fills the view and trims the
            // overflow.
            Glide.with(context)
                    .load(Integer.valueOf(id))
                    .centerCrop()
                    .placeholder(id)
                    .error(id)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static String formatDateTime(long time, String timezoneId, String format) {
        // time is epoch milliseconds.
        DateTime dateTime = new DateTime(time);
        try {
            // Joda throws IllegalArgumentException for an unknown zone ID. The catch then falls
            // back to the device's default zone.
            dateTime = dateTime.withZone(DateTimeZone.forID(timezoneId));
        } catch (Exception ex) {
            dateTime = dateTime.withZone(
                    DateTimeZone.forID(DateTimeZone.forTimeZone(TimeZone.getDefault()).toString()));
        }
        // The pattern is outside the try, so an invalid format pattern throws to the caller.
        return dateTime.toString(DateTimeFormat.forPattern(format));
    }

    /**
     * Strips accents to plain ASCII. "Đà Lạt" becomes "Da Lat": Đ is mapped explicitly because it
     * has no decomposition, and à and ạ split under NFD into a base letter plus marks, which are
     * then removed. A null text makes normalize throw, and the catch returns null.
     */
    public static String removeAccents(String text) {
        String result = text;
        try {
            result = Normalizer.normalize(text, Normalizer.Form.NFD);
            result = result.replaceAll("\u0111", "d");
            result = result.replaceAll("\u0110", "D");
            // strip the combining marks split off by NFD
            result = result.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
            // Any remaining non-ASCII character that NFD could not reduce is deleted outright, not
            // replaced.
            result = result.replaceAll("[^\\p{ASCII}]", "");
            result = result.replaceAll("\\p{M}", "");
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * This reads cities/<listName>.txt from assets. Lines are joined with no separator. A missing file
     * or a read error gives "".
     */
    public static String readCityFile(Context context, String listName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(String.format("cities/%s.txt", listName)), "UTF-8"));
            StringBuilder sbd = new StringBuilder();
            String content;
            while ((content = reader.readLine()) != null) {
                sbd.append(content);
            }
            return sbd.toString().trim();
        } catch (IOException ex) {
            DebugLog.loge(ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }

    /**
     * Joins with a comma using string concatenation, so null becomes "null". joinValues(21.0,
     * 105.8) gives "21.0,105.8", the same comma form findAddress splits.
     */
    public static String joinValues(Object first, Object second) {
        try {
            return (first + "," + second).trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Sends an explicit update broadcast to WidgetProvider with all its placed widget IDs. Nothing
     * is sent when none are placed.
     */
    public static void updateWidget(Context context) {
        if (context == null) return;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Same broadcast pattern as updateWidget, aimed only at NewWidgetProviderTrans instances.
     */
    public static void updateNewWidgetTrans(Context context) {
        if (context == null) return;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, NewWidgetProviderTrans.class));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, NewWidgetProviderTrans.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Same broadcast pattern, aimed only at KWidgetProvider instances.
     */
    public static void updateKWidget(Context context) {
        if (context == null) return;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, KWidgetProvider.class));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, KWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Same broadcast pattern, aimed only at WidgetProviderTrans instances.
     */
    public static void updateWidgetTrans(Context context) {
        if (context == null) return;
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WidgetProviderTrans.class));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(context, WidgetProviderTrans.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Refreshes all four widget types on the 1st, 6th, 11th and later calls. Call 1 sees 0,
     * refreshes and sets 1. Calls 2 to 5 raise the counter to 2, 3, 4 and 5. Call 6 sees 5 % 5 ==
     * 0 and refreshes again.
     */
    public static void refreshWidgetsPeriodically(Context context) {
        if (refreshCounter % 5 == 0) {
            updateWidget(context);
            updateWidgetTrans(context);
            updateNewWidgetTrans(context);
            updateKWidget(context);
            refreshCounter = 1;
        } else {
            refreshCounter++;
        }
    }

    public static String getWindSpeedUnit(Context context, WindSpeed unit) {
        // Switching on a null enum throws NullPointerException, so unit must be non-null. A
        // constant not listed returns "".
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Mph:
                return context.getString(R.string.distance_mi);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
        }
        return "";
    }

    public static boolean isFahrenheit(Context context) {
        // The setting is stored as a string. parseBoolean is true only for "true", ignoring case;
        // a missing value or any other text gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Label for a precipitation unit. A null unit throws from the switch, and an unlisted constant
     * returns "".
     */
    public static String getPrecipitationUnit(Context context, Precipitation unit) {
        switch (unit) {
            case mm:
                return context.getString(R.string.unit_mm);
            case in:
                return context.getString(R.string.unit_in);
        }
        return "";
    }

    /**
     * Label for a pressure unit. Same null and unlisted-constant behaviour as
     * getPrecipitationUnit.
     */
    public static String getPressureUnit(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case mbar:
                return context.getString(R.string.unit_mbar);
            case hPa:
                return context.getString(R.string.unit_hPa);
        }
        return "";
    }

    /**
     * geometryLoc must be "lat,lng". Parsing happens outside the try, so a missing comma or a
     * non-numeric part throws to the caller.
     */
    public static Address findAddress(Context context, String geometryLoc) {
        String[] coordinates = geometryLoc.split("\\,");
        double lat = Double.parseDouble(coordinates[0]);
        double lng = Double.parseDouble(coordinates[1]);
        try {
            // When current-location mode is on, the stored current address is checked first. One
            // without geometry cannot match, and the search continues to the saved list.
            if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                Address address = getCurrentAddress(context);
                if (address == null || address.getGeometry() == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }
                // Coordinates are compared with exact double equality, so "21.03,105.85" matches
                // only a stored value of exactly those doubles.
                if (address.getGeometry() != null && address.getGeometry().getLocation().getLat() == lat
                        && address.getGeometry().getLocation().getLng() == lng) {
                    return address;
                }
            }
            List<Address> addresses = Preference.getAddressList(context);
            for (int i = 0; i < addresses.size(); i++) {
                try {
                    if (addresses.get(i).getGeometry().getLocation().getLat() == lat
                            && addresses.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addresses.get(i);
                    }
                } catch (Exception e) {
                    // A saved entry with missing geometry throws here and is skipped instead of
                    // ending the search.
                    continue;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Returns null when nothing matches or when loading the saved list fails.
        return null;
    }

    /**
     * Reads the current address stored as JSON under KEY_OBJECT_ADDRESS. Returns null when it is
     * absent or cannot be read.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = null;
        try {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), context);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return address;
    }

    /**
     * value is in mph. It is converted by the unit preference, rounded, and followed by a space
     * and the unit label. With the Kmh setting, 10 mph gives 16 plus the km label. An unmatched
     * setting, Mph included, prints the mph value as is.
     */
    public static String formatWindSpeed(Context context, double value) {
        StringBuilder builder = new StringBuilder();
        // The unit preference is read again for each branch tested, up to four times per call.
        if (RadarTypeUtils.getWindSpeedUnit(context).equals(WindSpeed.Kmh.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(value))));
            builder.append(" ").append(context.getString(R.string.distance_km));
        } else if (RadarTypeUtils.getWindSpeedUnit(context).equals(WindSpeed.Ms.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToMpsExact(value))));
            builder.append(" ").append(context.getString(R.string.distance_ms));
        } else if (RadarTypeUtils.getWindSpeedUnit(context).equals(WindSpeed.Knot.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToKnots(value))));
            builder.append(" ").append(context.getString(R.string.distance_knot));
        } else if (RadarTypeUtils.getWindSpeedUnit(context).equals(WindSpeed.Fts.toString())) {
            builder.append(String.valueOf(Math.round(WeatherUtils.mphToFtPerSec(value))));
            builder.append(" ").append(context.getString(R.string.distance_fts));
        } else {
            builder.append(String.valueOf(Math.round(value)));
            builder.append(" ").append(context.getString(R.string.distance_mi));
        }
        return builder.toString().trim();
    }

    /**
     * Returns false only for "snow" and "sleet". Null or empty inputs default to true.
     */
    public static boolean shouldShowRain(Context context, String icon) {
        if (context == null || icon == null || icon.isEmpty()) return true;
        switch (icon) {
            case "snow":
            case "sleet":
                return false;
        }
        return true;
    }

    /**
     * A null context gives "". A null or empty icon, and any icon other than snow or sleet, gives
     * the localized rain text.
     */
    public static String getPrecipitationText(Context context, String icon) {
        if (context == null) return "";
        if (icon == null || icon.isEmpty()) return context.getString(R.string.txt_rain);
        switch (icon) {
            case "snow":
                return context.getString(R.string.txt_snow);
            case "sleet":
                return context.getString(R.string.txt_sleet);
        }
        return context.getString(R.string.txt_rain);
    }

    /**
     * Same string-stored boolean as isFahrenheit: only "true", ignoring case, enables 12-hour
     * format.
     */
    public static boolean isTwelveHourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static void scheduleDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", "true");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this receiver.
        // Calling again updates its extras and replaces the earlier alarm instead of adding a
        // second.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Sets today's date at 13:30:00 in the default zone. If that time has already passed,
        // AlarmManager fires the first alarm right away. setRepeating is inexact on newer Android
        // versions, so delivery may shift.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        // The broadcast carries "seAlarmClock" and repeats daily at 13:30.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    public static void noOp(Context context) {
    }


}
