/*
 * Decides on each broadcast whether the LockScreen service should run. It first samples the
 * phone's call state into the ringing and offHook flags, but only when phone-state permission is
 * granted. It restarts LockScreen only when the network is available, the action is screen-on or
 * boot-completed, no call is ringing or off hook, and the KEY_LOCK_SCREEN preference is true; in
 * every other case it calls WeatherUtils.stopLockScreen.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.util.PermissionHelper;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    public volatile boolean ringing = false;
    public volatile boolean offHook = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without the permission the switch is skipped and both flags keep their earlier values,
        // so they block the lock screen only if an earlier broadcast on this same instance set
        // them.
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch ( tm.getCallState() ) {
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    ringing = false;
                    offHook = false;
                    break;
                // Ringing leaves offHook as it was; only IDLE clears both flags.
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    ringing = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    offHook = true;
                    ringing = false;
                    break;
                default:
                    break;
            }
        }


        if (WeatherUtils.isNetworkAvailable(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED ))
                && !offHook && !ringing
                && preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",context)) {
            try {
                Intent i = new Intent(context, LockScreen.class);
                // Stopping before starting makes a running LockScreen start over instead of only
                // receiving another start command; a failure in either call is just logged.
                context.stopService(i);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(i);
            } catch ( Exception ex ) {
                DebugLog.loge(ex);
            }
        }else {
            WeatherUtils.stopLockScreen(context);
        }
    }

}
