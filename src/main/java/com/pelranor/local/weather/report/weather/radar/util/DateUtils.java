/*
 * Formats dates and times as strings with Joda-Time, using either a fixed offset or the context's
 * locale. Every timeZone argument is an offset in milliseconds turned into a fixed zone, so no
 * daylight-saving rules apply. Each formatter catches any exception, logs it and returns an empty
 * string, so callers never see a failure, only "". getDateHeader combines formatDateTime and
 * formatUserDate, and formatUserDate reads the user's chosen pattern from shared preferences.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    /**
     * Prints the instant in the given offset. For example, an offset of 3600000 renders it at
     * UTC+01:00. Because forPattern has no locale set, names such as weekday names use the default
     * locale.
     */
    public static String formatDateTime(long date, int timeZone, String format) {
        String strDate = "";
        try {
            DateTimeFormatter dtfOutPut = DateTimeFormat.forPattern(format);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dateTime = new DateTime(date, dateTimeZone);
            strDate = dtfOutPut.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    /**
     * Same as formatDateTime, but for the current instant.
     */
    public static String formatNow(int timeZone, String format) {
        String strDate = "";
        try {
            long now = System.currentTimeMillis();
            DateTimeFormatter dtfOutPut = DateTimeFormat.forPattern(format);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dateTime = new DateTime(now, dateTimeZone);
            strDate = dtfOutPut.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    /**
     * Builds a header from the abbreviated weekday and the user-format date. The weekday is
     * prepended only when the user-format date does not already begin with it, so a date starting
     * with "Mon" is not shown as "Mon, Mon ...". The two parts read the clock separately.
     */
    public static String getDateHeader(Context context, int timeZone) {
        StringBuilder builder = new StringBuilder();
        String day = formatDateTime(System.currentTimeMillis(), timeZone, "EEE");
        String longDate = formatUserDate(context, System.currentTimeMillis(), timeZone);
        // An empty weekday, from a failed format, always passes startsWith, so nothing is
        // prepended in that case.
        if (!longDate.startsWith(day)) {
            builder.append(day).append(", ");
        }
        return builder.append(longDate).toString().trim();
    }

    public static String formatLongDate(long date, int timeZone, Context context) {
        String strDate = "";
        try {
            // Uses the first locale of the configuration list on API 24 and above, and the single
            // locale field on older versions.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    context.getResources().getConfiguration().getLocales().get(0) :
                    context.getResources().getConfiguration().locale;
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dateTime = new DateTime(date, dateTimeZone);
            // Uses Joda's long-date style in that locale, so the field order and month names
            // follow the locale, not a fixed pattern.
            strDate = DateTimeFormat.longDate().withLocale(locale).print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    public static String formatDateWithPattern(long date, int timeZone, String pattern, Context context) {
        String strDate = "";
        try {
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    context.getResources().getConfiguration().getLocales().get(0) :
                    context.getResources().getConfiguration().locale;
            // The pattern must follow Joda syntax. An invalid pattern throws, the exception is
            // caught below and "" is returned.
            DateTimeFormatter dtfOutPut = DateTimeFormat.forPattern(pattern).withLocale(locale);
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dateTime = new DateTime(date, dateTimeZone);
            strDate = dtfOutPut.print(dateTime);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    /**
     * Ignores any offset: the current instant is printed in Joda's default zone.
     */
    public static String formatCurrentDate(Context context) {
        String strDate = "";
        try {
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    context.getResources().getConfiguration().getLocales().get(0) :
                    context.getResources().getConfiguration().locale;
            Date today = Calendar.getInstance().getTime();
            long now = today.getTime();
            // Style "M-" means a medium date with no time part.
            strDate = DateTimeFormat.forStyle("M-").withLocale(locale).print(now);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    /**
     * Like formatCurrentDate, but with a caller pattern in the context locale and still in the
     * default zone.
     */
    public static String formatCurrentDateWithPattern(Context context, String format) {
        String strDate = "";
        try {
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    context.getResources().getConfiguration().getLocales().get(0) :
                    context.getResources().getConfiguration().locale;
            Date today = Calendar.getInstance().getTime();
            long now = today.getTime();
            strDate = DateTimeFormat.forPattern(format).withLocale(locale).print(now);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

    /**
     * Formats with the user's stored "DATE_FORMAT" pattern, or with the system date format when
     * none is chosen.
     */
    public static String formatUserDate(Context context, long date, int timeZone) {
        String strDate = "";
        try {
            DateTimeZone dateTimeZone = DateTimeZone.forOffsetMillis(timeZone);
            DateTime dateTime = new DateTime(date, dateTimeZone);
            String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (pattern.isEmpty() || pattern.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                // No user pattern chosen: fall back to the system's date format
                String format = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                // Uses the device's DATE_FORMAT setting when it is present, and the medium format
                // for the app context when it is not. This branch formats the millisecond value
                // with java.text, which applies the device's default zone rather than the timeZone
                // offset.
                java.text.DateFormat dateFormat = TextUtils.isEmpty(format) ? DateFormat.getMediumDateFormat(context.getApplicationContext()) : new SimpleDateFormat(format);
                strDate = dateFormat.format(dateTime.getMillis()).trim();
            } else {
                // In this branch the stored pattern is parsed as a Joda pattern and printed in the
                // offset zone.
                DateTimeFormatter sdf = DateTimeFormat.forPattern(pattern);
                strDate = sdf.print(dateTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return strDate;
    }

}
