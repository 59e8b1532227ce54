/*
 * Logs each broadcast it receives and has WeatherUtils refresh the widgets; it does not check the
 * intent's action, so any broadcast routed here triggers a refresh.
 */
package com.pelranor.local.weather.report.weather.radar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.refreshWidgetsPeriodically(context);
    }
}
