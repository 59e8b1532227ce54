package com.pelranor.local.weather.report.weather.radar.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.pelranor.local.weather.report.weather.radar.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

/**
 * Receives the broadcast aimed at it and, when allowed, opens the daily weather news dialog
 * activity.
 */
public class ScreenStateReceiver extends BroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        Bundle extras = intent.getExtras();

        // Extras must not be null here; a broadcast without extras throws before anything else
        // runs.
        String strCheck = extras.getString("seAlarmClock");
        DebugLog.loge("action: " + strAction);
        DebugLog.loge("strCheck: " + strCheck);

        boolean screenOn = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = powerManager.isInteractive();
        } else screenOn = powerManager.isScreenOn();

        // The news is shown only while BaseApplication reports not enabled and the news is
        // enabled (the default when nothing is stored).
        if (!BaseApplication.isEnabled()){
            if (!WeatherNewsHelper.isWeatherNewsEnabled(context))
                return;
            this.showDailyNews(context);
        }
    }
    /**
     * Starts the dialog activity from a receiver context, which needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void showDailyNews(Context context) {
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            // Without the overlay permission the news cannot be shown, so the feature is switched off
            WeatherNewsHelper.setWeatherNewsEnabled(context, false);
        }
    }
}
