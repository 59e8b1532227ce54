/*
 * Stores app settings and cached weather strings in several private preferences files, and moves
 * values out of older stores on first read. Most pairs of save and get methods share one public
 * string that is both the monitor they synchronize on and the name of their preferences file. A
 * getter first reads the new file with a default that marks absence. Only then does it fall back
 * to the default shared preferences, the SharedPreference utility or, for booleans, a file named
 * after the key. It writes the value it finds into the new file, so later reads skip the fallback.
 * Writes use commit, except setInt.
 */
package com.pelranor.local.weather.report.weather.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;

public class PreferenceHelper {
    private static final String PREFERENCE_NAME = "preference";
    private static final String RADAR_TYPE = "RADAR_TYPE";
    private static final String WEATHER_DATA_IS_FIRST_TIME_UPDATED = "WEATHER_DATA_IS_FIRST_TIME_UPDATED";
    private static final String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
    private static final String WEATHER_DATA_KEY_MAP = "WEATHER_DATA_KEY_MAP";
    private static final String WEATHER_DATA_KEY_MAP_LAST_UPDATE = "WEATHER_DATA_KEY_MAP_LAST_UPDATE";
    public static final String WEATHER_DATA_IS_NEED_UPDATE = "WEATHER_DATA_IS_NEED_UPDATE";
    private static final String WIDGET_APP_IDS = "com.pelranor.local.weather.report.weather.radar.WIDGET_APP_IDS";
    private static final String WEATHER_BOOLEAN_SPR = "WEATHER_BOOLEAN_SPR";
    private static final String WEATHER_BOOLEAN_SPR_KEY_UPDATE = "WEATHER_BOOLEAN_SPR_KEY_UPDATE";

    private static String TAG = "PreferenceHelper";
    private static Context context;

    /**
     * Each of these strings is the lock for its method group and, in every group but the boolean
     * one, the name of that group's preferences file. Changing a value points the group at a
     * different file and leaves previously stored entries behind.
     */
    public static  String syncWeatherData = "syncWeatherData";
    public static  String syncKeyMapWeatherData = "syncKeyMapWeatherData";
    public static  String syncKeyMapLastUpdateWeatherData = "syncKeyMapLastUpdateWeatherData";
    public static  String syncSaveApiKeyFindLocation = "syncSaveApiKeyFindLocation";
    public static  String syncSaveIntSPR = "syncSaveIntSPR";
    public static  String syncSetRadarType = "syncSetRadarType";
    public static  String syncKeyWeatherDataCurAllChange = "syncKeyWeatherDataCurAllChange";
    public static  String syncWidgetIDUpdateDate = "syncWidgetIDUpdateDate";
    public static  String syncHourlyWeatherData = "syncHourlyWeatherData";
    public static  String syncSaveObjectSPR = "syncSaveObjectSPR";
    public static  String syncSaveStringSPR = "syncSaveStringSPR";
    public static  String syncSaveBooleanSPR = "syncSaveBooleanSPR";

    private static SharedPreferences getPreference() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Cached handle to the WEATHER_BOOLEAN_SPR file. It is held per instance and opened lazily by
     * the boolean methods under syncSaveBooleanSPR.
     */
    SharedPreferences preferencesBooleanSPR = null;

    /**
     * Writes the value plus a companion key+"_value" set to true. The companion marks the key as
     * migrated, so the getters stop consulting the legacy per-key file.
     */
    public void saveBooleanSPR(String key, boolean value, Context context) {
       synchronized (syncSaveBooleanSPR){
           if (context == null) {
               return;
           }
           if (preferencesBooleanSPR == null) {
               preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, context.MODE_PRIVATE);
           }
           SharedPreferences.Editor editor = preferencesBooleanSPR.edit();
           editor.putBoolean(key, value);
           editor.putBoolean(key + "_value", Boolean.TRUE);
           editor.commit();
       }
    }

    /**
     * Returns false for a null context. When the companion flag is missing, the value is read from
     * a legacy file named after the key, defaulting to false. It is then written back through
     * saveBooleanSPR, whose nested synchronized block re-enters the lock already held, which Java
     * monitors allow.
     */
    public boolean getBooleanSPR(String key, Context context) {
        synchronized (syncSaveBooleanSPR){
            if (context == null) {
                return false;
            }
            if (preferencesBooleanSPR == null) {
                preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, context.MODE_PRIVATE);
            }
            if(preferencesBooleanSPR.getBoolean(key + "_value", Boolean.FALSE) == true)
                return preferencesBooleanSPR.getBoolean(key, Boolean.FALSE);

            // Example: key "a" was never saved, so WEATHER_BOOLEAN_SPR lacks "a_value". File "a"
            // is read and gives false, then "a"=false and "a_value"=true are stored, and the next
            // call returns from the new file.
            boolean temp = context.getSharedPreferences(key, context.MODE_PRIVATE).getBoolean(key, Boolean.FALSE);
            //ghi vào file mới, truyền đối tượng có sẵn, ko tạo lại
            saveBooleanSPR(key, temp, context);

            return temp;
        }
    }

    /**
     * Same as the version above, but defaultValue is used both as the fallback for a null context
     * and as the default when migrating.
     */
    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        synchronized (syncSaveBooleanSPR){
            if (context == null) {
                return defaultValue;
            }
            if (preferencesBooleanSPR == null) {
                preferencesBooleanSPR = context.getSharedPreferences(WEATHER_BOOLEAN_SPR, context.MODE_PRIVATE);
            }
            if(preferencesBooleanSPR.getBoolean(key + "_value", Boolean.FALSE) == true)
                return preferencesBooleanSPR.getBoolean(key, defaultValue);

            // After this first migration the value is fixed: a later call passing a different
            // defaultValue still gets the stored value.
            boolean temp =  context.getSharedPreferences(key, context.MODE_PRIVATE).getBoolean(key, defaultValue);
            //ghi vào file mới, truyền đối tượng có sẵn, ko tạo lại
            saveBooleanSPR(key, temp, context);

            return temp;
        }
    }

    /**
     * Does nothing for a null context. A null value passed to putString removes the key.
     */
    public static void saveStringSPR(String key, String value, Context context) {
        synchronized (syncSaveStringSPR){
            if (context == null) {
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveStringSPR, context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Unlike most getters, this one has no null-context check. Example: a key missing from both
     * stores yields "fail", which is then saved, so later calls return "fail" from the new file
     * without reading default preferences again.
     */
    public static String getStringKey(String key, Context context) {
        synchronized (syncSaveStringSPR){
            //lữu vào file mới nếu tìm được ở bên file cũ
            String temp = context.getSharedPreferences(syncSaveStringSPR, Context.MODE_PRIVATE)
                    .getString(key, null);
            if (temp == null) {
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(key, "fail");

                //ko null -> lưu vào
                saveStringSPR(key, temp, context);
            }
            return temp;
        }

    }

    /**
     * Serializes the object with Gson. A null object or context is ignored, and any exception is
     * printed before the commit, leaving the file unchanged.
     */
    public  static void saveObjectSPR(Object object, String key, Context context) {
        synchronized (syncSaveObjectSPR) {
            try {
                    if (object == null) return;
                    if (context == null) return;

                    SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE).edit();
                    String json = new Gson().toJson(object);

                    if (json == null) return;

                    editor.putString(key, json);
                    editor.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logic lấy thuộc tính object, type object: new TypeToken<SGongDong>() {
     * }.getType()
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        // Only a non-empty fallback value is copied into the new file, so a key absent everywhere
        // is looked up in both stores on every call. Only JsonSyntaxException is caught, and it
        // gives null; callers cast the result to the type they passed.
        synchronized (syncSaveObjectSPR){
            try {
                SharedPreferences sp = context.getSharedPreferences(syncSaveObjectSPR, Context.MODE_PRIVATE);

                String json = sp.getString(key, null);
                if (json == null) {
                    //lấy ở base default
                    json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
                    if (!json.equalsIgnoreCase("")) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(key, json);
                        editor.commit();
                    }
                }

                Gson gson = new Gson();
                return gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Unlike the string and boolean savers, this method has no null-context check.
     */
    public static void saveIntSPR(String key, int value, Context context) {
        synchronized (syncSaveIntSPR){
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveIntSPR, context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getIntSPR(String key, Context context) {
        synchronized (syncSaveIntSPR){
            //lấy ở file mới
            int temp = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE)
                    .getInt(key, -10001);
            // -10001 marks a key absent from the new file. In that case the legacy int, or 0 if
            // missing, is copied in and returned.
            if (temp == -10001) {
                //lấy ở file cũ
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(key, 0);

                //ko null -> lưu vào
                saveIntSPR(key, temp, context);
            }

            return temp;
        }

    }

    /**
     * Uses the same migration with numDefaultValue as the legacy default. Once copied, the stored
     * value wins whatever default later callers pass.
     */
    public static int getIntSPR(String key, Context context, int numDefaultValue) {
        synchronized (syncSaveIntSPR){
            //lấy ở file mới
            int temp = context.getSharedPreferences(syncSaveIntSPR, Context.MODE_PRIVATE)
                    .getInt(key, -10001);
            if (temp == -10001) {
                //lấy ở file cũ
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(key, numDefaultValue);

                //ko null -> lưu vào
                saveIntSPR(key, temp, context);
            }

            return temp;
        }

    }

    public static void saveApiKeyFindLocation(Context context, String apikey) {
        synchronized (syncSaveApiKeyFindLocation){
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSaveApiKeyFindLocation, context.MODE_PRIVATE).edit();
            editor.putString("API_KEY", apikey);
            editor.commit();
        }
    }

    /**
     * A key missing from both stores gives an empty string, which is saved, so later calls stay on
     * the new file.
     */
    public static String getApiKeyFindLocation(Context context) {
        synchronized (syncSaveApiKeyFindLocation){
            //lấy ở file mới
            String temp = context.getSharedPreferences(syncSaveApiKeyFindLocation, Context.MODE_PRIVATE)
                    .getString("API_KEY", null);
            if (temp == null) {
                //lấy ở file cũ
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("API_KEY", "");

                //ko null -> lưu vào
                saveApiKeyFindLocation(context, temp);
            }

            return temp;
        }
    }


    /**
     * Both radar getters share the RADAR_TYPE entry and differ only in the fallback. If neither
     * store has the entry, whichever getter runs first decides it. Example: getRadarType stores
     * WIND, and getRadarHomeScreenType then also returns WIND instead of TEMPERATURE.
     */
    public static String getRadarType(Context context) {
        synchronized (syncSetRadarType){
            //lấy ở file mới
            String temp = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE)
                    .getString("RADAR_TYPE", null);
            if (temp == null) {
                //lấy ở file cũ
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("RADAR_TYPE", "WIND");
                setRadarType(context, temp);
            }

            return temp;
        }
    }

    public static String getRadarHomeScreenType(Context context) {
        synchronized (syncSetRadarType){
            //lấy ở file mới
            String temp = context.getSharedPreferences(syncSetRadarType, Context.MODE_PRIVATE)
                    .getString("RADAR_TYPE", null);
            if (temp == null) {
                //lấy ở file cũ
                temp =  PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("RADAR_TYPE", "TEMPERATURE");
                setRadarType(context, temp);
            }

            return temp;
        }
    }
    /**
     * Called from the radar getters while they already hold syncSetRadarType. This works because
     * Java monitors are reentrant.
     */
    public static void setRadarType(Context context, String radarType) {
        synchronized (syncSetRadarType){
            SharedPreferences.Editor editor = context.getSharedPreferences(syncSetRadarType, context.MODE_PRIVATE).edit();
            editor.putString("RADAR_TYPE", radarType);
            editor.commit();
        }
    }

    /**
     * A null context is ignored. Each key is an independent entry in the syncWeatherData file.
     */
    public static void saveWeatherData(Context context, String key, String  valueSave) {
        synchronized (syncWeatherData){
            if (context == null) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncWeatherData, context.MODE_PRIVATE).edit();
            editor.putString(key, valueSave);
            editor.commit();
        }
    }

    /**
     * No default is invented here. A key absent from both stores returns null and nothing is
     * written, so the legacy store is read again on the next call.
     */
    public static String getWeatherData(Context context, String key) {
        synchronized (syncWeatherData){
            String temp =  context.getSharedPreferences(syncWeatherData, Context.MODE_PRIVATE)
                        .getString(key, null);
            if (temp == null) {
                //lấy ở file cũ
                temp =  SharedPreference.getString(context, key, null);

                //ko null -> lưu vào
                if (temp != null)
                saveWeatherData(context, key, temp);
            }
            return temp;
        }
    }


    public static void saveKeyMapWeatherData(Context context, String  KeyMap) {
        synchronized (syncKeyMapWeatherData){
            if (context == null) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyMapWeatherData, context.MODE_PRIVATE).edit();
            editor.putString(WEATHER_DATA_KEY_MAP, KeyMap);
            editor.commit();
        }
    }

    public static String getKeyMapWeatherData(Context context) {
        synchronized (syncKeyMapWeatherData){
            String temp =  context.getSharedPreferences(syncKeyMapWeatherData, Context.MODE_PRIVATE)
                    .getString(WEATHER_DATA_KEY_MAP, null);
            // If neither store has the map, "{}", an empty JSON object, is returned and saved.
            if (temp == null) {
                //lấy ở file cũ
                temp =  SharedPreference.getString(context, WEATHER_DATA_KEY_MAP, "{}");

                //ko null -> lưu vào
                saveKeyMapWeatherData(context, temp);
            }
            return temp;
        }
    }

    public static void saveKeyMapLastUpdateWeatherData(Context context, long lastUpdate) {
        synchronized (syncKeyMapLastUpdateWeatherData){
            if (context == null) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, context.MODE_PRIVATE).edit();
            editor.putLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, lastUpdate);
            editor.commit();
        }
    }

    public static long getKeyLastUpdateMapWeatherData(Context context) {
        synchronized (syncKeyMapLastUpdateWeatherData){
            long temp =  context.getSharedPreferences(syncKeyMapLastUpdateWeatherData, Context.MODE_PRIVATE)
                    .getLong(WEATHER_DATA_KEY_MAP_LAST_UPDATE, 99123);
            // 99123 marks absence in the new file. In that case the legacy value, or 0 if missing,
            // is copied in and returned.
            if (temp == 99123) {
                //lấy ở file cũ
                temp =  SharedPreference.getLong(context, WEATHER_DATA_KEY_MAP_LAST_UPDATE, 0);

                //ko null -> lưu vào
                saveKeyMapLastUpdateWeatherData(context, temp);
            }

            return temp;
        }
    }

    /**
     * Preference.saveDataBase calls this after every change to the address list.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int needUpdate) {
        synchronized (syncKeyWeatherDataCurAllChange){
            if (context == null) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncKeyWeatherDataCurAllChange, context.MODE_PRIVATE).edit();
            editor.putInt(WEATHER_DATA_IS_NEED_UPDATE, needUpdate);
            editor.commit();
        }
    }

    public static int getKeyWeatherDataCurAllChange(Context context) {
        synchronized (syncKeyWeatherDataCurAllChange){
            int temp =  context.getSharedPreferences(syncKeyWeatherDataCurAllChange, Context.MODE_PRIVATE)
                    .getInt(WEATHER_DATA_IS_NEED_UPDATE, 9014);
            // 9014 marks absence in the new file. In that case the legacy value, or 0 if missing,
            // is copied in and returned.
            if (temp == 9014) {
                //lấy ở file cũ
                temp =  SharedPreference.getInt(context, WEATHER_DATA_IS_NEED_UPDATE, 0);

                //ko null -> lưu vào
                saveKeyWeatherDataCurAllChange(context, temp);
            }

            return temp;
        }
    }


    public static void saveWidgetIDUpdateDate(Context context, String  valueSave) {
        synchronized (syncWidgetIDUpdateDate){
            if (context == null) return;
            SharedPreferences.Editor editor = context.getSharedPreferences(syncWidgetIDUpdateDate, context.MODE_PRIVATE).edit();
            editor.putString(WIDGET_APP_IDS, valueSave);
            editor.commit();
        }
    }

    public static String getWidgetIDUpdateDate(Context context) {
        synchronized (syncWidgetIDUpdateDate){
            String temp =  context.getSharedPreferences(syncWidgetIDUpdateDate, Context.MODE_PRIVATE)
                    .getString(WIDGET_APP_IDS, null);
            // If neither store has the widget ids, an empty string is returned and saved.
            if (temp == null) {
                //lấy ở file cũ
                temp =  SharedPreference.getString(context, WIDGET_APP_IDS, "");

                //ko null -> lưu vào
                saveWidgetIDUpdateDate(context, temp);
            }

            return temp;
        }
    }


    /**
     * Uses a file named after the package and takes no lock. The key passes through
     * String.valueOf, so 5 and "5" address the same entry. A stored value that is not an int makes
     * getInt throw; the exception is logged and defValue is returned.
     */
    public static Integer getInt(Context context, Object key, Integer defValue) {
        if (context == null) return defValue;
        SharedPreferences pre = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        try {
            return pre.getInt(String.valueOf(key), defValue);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return defValue;
    }

    /**
     * Writes with apply, so the value reaches disk asynchronously, unlike the commit calls
     * elsewhere. A null object fails when unboxed for putInt, and the error is logged.
     */
    public static void setInt(Context context, Object key, Integer object) {
        if (context == null)
            return;
        try {
            SharedPreferences pre = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.putInt(String.valueOf(key), object);
            editor.apply();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Hourly entries have no legacy fallback. They stay until clearHourlyWeatherData empties the
     * whole file.
     */
    public static void saveHourlyWeatherData(String key, String weatherJson, Context context) {
        synchronized (syncHourlyWeatherData) {

            if (context == null) {
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(syncHourlyWeatherData, context.MODE_PRIVATE).edit();
            editor.putString(key, weatherJson);
            editor.commit();
        }
    }

    /**
     * Returns null for a key never saved. There is no null-context check.
     */
    public static String getHourlyWeatherData(String key, Context context) {
        synchronized (syncHourlyWeatherData) {
            return context.getSharedPreferences(syncHourlyWeatherData, Context.MODE_PRIVATE).getString(key, null);
        }
    }

    /**
     * Removes every hourly entry at once under the same lock, so it cannot interleave with a save
     * or read in this group.
     */
    public static void clearHourlyWeatherData(Context context) {
        synchronized (syncHourlyWeatherData) {

            if (context == null) {
                return;
            }
            context.getSharedPreferences(syncHourlyWeatherData, context.MODE_PRIVATE).edit().clear().commit();
        }
    }

}
