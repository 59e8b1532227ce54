/*
 * Stores the weather news settings in shared preferences and applies them. The enabled flag
 * defaults to true; turning it on schedules the daily alarm through WeatherUtils, turning it off
 * cancels the alarm aimed at ScreenStateReceiver, and either change is posted on the default
 * EventBus. A display counter, raised each time the dialog is shown, limits the turn-off
 * description to the first ten displays, and the date of the latest display is kept as dd/MM/yyyy
 * text.
 */
package com.pelranor.local.weather.report.weather.radar.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {
    /**
     * Name of the preferences file that holds only the shown date; the other values go through
     * PreferenceHelper.
     */
    private static String flagPrefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static void saveNewsShownDate(Context context) {
        String currentDateString = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences sp = context.getSharedPreferences(flagPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", currentDateString);
        // commit() writes synchronously and returns only after the date is stored.
        ed.commit();
    }

    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static boolean shouldShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // Counts 0 to 9 show the description; after ten displays the count is 10 and the
        // description stays hidden.
        return count < 10;
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled, context);
        // Subscribers are notified before the alarm is scheduled or cancelled.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enabled) WeatherUtils.scheduleDailyAlarm(context);
        else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ScreenStateReceiver.class);
            // Request code 0 and the same receiver intent must match how the alarm was scheduled,
            // or cancel() finds nothing.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }
}
