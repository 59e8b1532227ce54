/*
 * Keeps widget state in two places. A per-widget address id and list index are stored as JSON in
 * one preference string, and in-memory static maps record which widgets are refreshing. The JSON
 * maps each widget id to an object with address_id and address_position. saveWidgetAddress
 * rewrites the whole string, and the getters fall back to "" or -1 when a widget has no entry.
 * Static fields last only as long as the process. One runtime clock receiver is also registered
 * and unregistered here.
 */
package com.pelranor.local.weather.report.weather.radar.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateHelper {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address id being refreshed; an empty string means not refreshing,
     * which is how stopWidgetRefresh clears an entry instead of removing it.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    private static BroadcastReceiver clockReceiver;

    public static boolean isWidgetRefreshing(int widgetId) {
        return widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty();
    }

    public static void stopWidgetRefresh(String addressId) {
        // Every widget showing this address is cleared.
        Iterator it = widgetAddressIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            int widgetId = (int) pair.getKey();
            String values = (String) pair.getValue();
            // Widgets 3 and 7 that both hold the same id are both set to "" in one call, so both
            // stop animating.
            if (values.equals(addressId)) {
                widgetAddressIds.put(widgetId, "");
            }
        }
    }

    public static void startWidgetRefresh(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    // Address ids listed here do not trigger a new refresh request when the widget is drawn.
    public static List<String> requestedAddressIds = new ArrayList<>();

    public static void resetWidgetState(Context context) {
        try {
            // Saving an empty string makes every getter read "{}" and return its default.
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole JSON, replaces only this widget's key and writes the string back, so other
     * widgets' entries survive; an exception leaves the stored string as it was.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String savedJson = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (savedJson.isEmpty()) {
                savedJson = "{}";
            }
            JSONObject jsonObject = new JSONObject(savedJson);
            JSONObject addressObject = new JSONObject();
            addressObject.put("address_id", addressId);
            addressObject.put("address_position", position);
            String key = String.valueOf(widgetId);
            jsonObject.put(key, addressObject);
            PreferenceHelper.saveWidgetIDUpdateDate(context, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String savedJson = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (savedJson.isEmpty()) {
                savedJson = "{}";
            }
            JSONObject jsonObject = new JSONObject(savedJson);
            // getJSONObject throws when the widget has no entry; the exception lands in the catch,
            // and "" is returned.
            JSONObject addressObject = jsonObject.getJSONObject(String.valueOf(widgetId));
            return addressObject.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }


    public static int getWidgetAddressPosition(Context context, int widgetId) {
        try {
            String savedJson = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (savedJson.isEmpty()) {
                savedJson = "{}";
            }
            JSONObject jsonObject = new JSONObject(savedJson);
            JSONObject addressObject = jsonObject.getJSONObject(String.valueOf(widgetId));
            // A missing entry or field throws and yields -1, which loadAddress clamps to 0 and
            // showNextAddress steps to 0.
            return addressObject.getInt("address_position");
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * The receiver is created at run time because ACTION_TIME_TICK can only be received through a
     * registered receiver. Registering again first unregisters the earlier receiver.
     */
    public static void registerClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                unregisterClockReceiver(context);
            }
            IntentFilter filters = new IntentFilter();
            filters.addAction(Intent.ACTION_TIME_TICK);
            filters.addAction(Intent.ACTION_LOCALE_CHANGED);
            BroadcastReceiver receiver = new ClockReceiver();
            context.registerReceiver(receiver, filters);
            // The field is set only after registration succeeds, so a failed register leaves no
            // receiver held.
            clockReceiver = receiver;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // The field is cleared before unregistering, so it is null afterwards even if
            // unregisterReceiver throws.
            BroadcastReceiver receiver = clockReceiver != null ? clockReceiver : new ClockReceiver();
            clockReceiver = null;
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
