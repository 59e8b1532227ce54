/*
 * Refreshes widget weather for an Address as a queued job service, the same way as WidgetService
 * but under its own job ID. onHandleWork resolves the Address from extras and passes it to
 * refreshForAddress, which either starts location detection for a current address lacking
 * coordinates or launches a ForecastLoadTask. That task reuses cached weather under 30 minutes old
 * or requests an hourly forecast; its callbacks return through onSuccess to a LocationLookupTask
 * that stores parsed weather or builds an Address from an IP location, and through onError to a
 * WeatherLoadTask that falls back to cache. A self-rescheduling Handler message redraws all
 * widgets every 30 minutes.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.LocationNetwork;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.CurrentLocationDetector;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.util.PermissionHelper;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetStateHelper;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetTransService extends MyJobIntentService implements Handler.Callback,WeatherListener {
    /**
     * Fixed job ID used for every enqueue of this service, distinct from WidgetService's 103400.
     */
    private static final int JOB_ID = 103230;

    /**
     * Enqueue failures are printed and swallowed; the caller cannot tell whether the work was
     * queued.
     */
    public static void start(Context context, Intent i) {
        try {
            enqueueWork(context, WidgetTransService.class, JOB_ID, i);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    /**
     * Message code for the periodic redraw; it is matched only by this instance's own handler.
     */
    private final int refreshMessageId = 22;
    private CurrentLocationDetector locationDetector;
    private WeatherDataLoader forecastFetcher;
    private Handler handler;
    /**
     * Set in onCreate and used by the tasks and the handler callback as this service's Context.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationDetector = new CurrentLocationDetector(this);
        forecastFetcher = new WeatherDataLoader(this);
        // 1800000 ms equals 30 minutes, the delay before the first periodic redraw.
        scheduleRefresh(1800000);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch ( Exception e ) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent i) {
        // Without extras there is no address to refresh, so the job returns at once.
        if (i == null || i.getExtras() == null)
            return;
        try {
            final Bundle b = i.getExtras();
            if (b.containsKey("WIDGET_REFRESH")) {
                // A serialized Address is used first; the id is consulted only when it is missing,
                // and an id that findAddress cannot resolve ends the job quietly.
                Address entity = (Address) b.getSerializable("ADDRESS_ENTITY");
                if (entity == null) {
                    String addressId = b.getString("ADDRESS_ENTITY_ID");
                    entity = WeatherUtils.findAddress(context, addressId);
                }
                if (entity != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + entity.getFormatted_address());
                    refreshForAddress(entity);
                }
            }
        } catch ( Exception e ) {
            // A wrong-typed extra or any other failure is logged and the job ends.
            DebugLog.loge(e);
        }

    }

    @Override
    public boolean onStopCurrentWork() {
        // Stops the periodic redraw; true asks the job framework to run the interrupted work again
        // later.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the pending redraw so the handler does not call back into a destroyed service.
            cancelRefresh();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only the most recent task of each kind is remembered; a task for a different key is replaced
     * without being cancelled.
     */
    ForecastLoadTask forecastTask = null;
    WeatherLoadTask weatherTask = null;

    public void refreshForAddress(Address address) {
        // No network or no address means no task starts and widget state is left unchanged.
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        // Defaults to true, so if the PowerManager query throws the refresh still proceeds.
        boolean isScreenOrDreamOn = true;
        final PowerManager pm;
        try {
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 21; earlier releases use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOrDreamOn = pm.isInteractive();
            } else {
                isScreenOrDreamOn = pm.isScreenOn();
            }
        } catch ( Exception e ) {
        }

        // Skip the update while the screen is off
        if (!isScreenOrDreamOn) {
            return;
        }
        // A current address with no coordinates has nothing to query by, so only location
        // detection runs, with LocationService added when location permission is held; no forecast
        // task starts in this call.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationDetector.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context))
            {
                Intent i = new Intent(context, LocationService.class);
                LocationService.enqueue(context, i);
            }
        } else {
            // Addresses reaching here must have a geometry and location, as neither is
            // null-checked.
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();
            // Concatenating the doubles gives the cache key, e.g. 48.85 and 2.35 produce
            // "48.85,2.35".
            final String cacheKey = lat + "," + lng;
            // Only the newest forecast task for an address is kept; a previous one for the same
            // address is cancelled before starting another.
            if (forecastTask != null && forecastTask.key.equals(cacheKey)) {
                forecastTask.cancel(true);
            }
            forecastTask = new ForecastLoadTask(WidgetTransService.this, cacheKey, lat, lng);
            // The empty string passed to execute is ignored by the task.
            forecastTask.execute("");
        }
    }

    @Override
    public void onSuccess(RequestType requestType,String data,String widgetKey) {
        final String result = data;
        if (locationTask != null && TextUtils.equals(locationTask.widgetKey, widgetKey)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationLookupTask(requestType,this,result, widgetKey);
        locationTask.execute("");
    }

    private LocationLookupTask locationTask;

    /**
     * Converts the raw string to a JsonObject and then into LocationNetwork; invalid JSON prints a
     * stack trace and returns null.
     */
    private LocationNetwork parseLocation(String json)
    {
        try
        {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            TypeToken<LocationNetwork> type = new TypeToken<LocationNetwork>(){};
            return gson.fromJson(jsonObject, type.getType());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onError(RequestType requestType, int code, String widgetKey) {
        // Only weather failures fall back to cached data; errors for other request types are
        // ignored. A weather failure comes through its ForecastLoadTask, which passes its key.
        if (requestType.equals(RequestType.WEATHER_REQUEST))
        {
            if (weatherTask != null && TextUtils.equals(weatherTask.key, widgetKey)) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(WidgetTransService.this, widgetKey);
            weatherTask.execute("");
        }
    }
    /**
     * Runs after a weather request fails: loads any stored weather for the key off the main
     * thread, then records a missing entry and ends the widget's refreshing state.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private String key;

        public WeatherLoadTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... arg0) {
            return loadWeather(arg0);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onWeatherLoaded(result);
        }

        protected WeatherEntity loadWeather(String... arg0) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        protected void onWeatherLoaded(WeatherEntity result) {
            if (result == null) {
                // A key with neither fresh nor cached data goes into requestedAddressIds until a
                // later successful parse removes it.
                WidgetStateHelper.requestedAddressIds.add(key);
            }
            // Called in both cases, so the widget stops showing a refresh even when no data
            // exists, then every widget is redrawn.
            WidgetStateHelper.stopWidgetRefresh(key);
            WeatherUtils.refreshWidgetsPeriodically(WidgetTransService.this.context);
        }
    }
    /**
     * Lazily creates the handler with this service as callback; clearing pending messages before
     * sending keeps exactly one refresh queued, e.g. two quick calls still give one redraw after
     * the second delay.
     */
    public void scheduleRefresh(long time) {
        if(handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(refreshMessageId);
        final Message msg = new Message();
        msg.what = refreshMessageId;
        handler.sendMessageDelayed(msg, time);
    }

    /**
     * A no-op until scheduleRefresh has created the handler.
     */
    public void cancelRefresh() {
        if(handler != null) {
            handler.removeMessages(refreshMessageId);
        }
    }
    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == refreshMessageId) {
            WeatherUtils.refreshWidgetsPeriodically(context);
            if (context != null) {
                scheduleRefresh(1800000);
            }
        }
        return false;
    }

    /**
     * Handles one loader response off the main thread by request type, then redraws all widgets.
     */
    private class LocationLookupTask extends AsyncTask<String, String, Boolean> {
        private RequestType requestType;
        private String response;
        private WeatherEntity weather = null;
        private String widgetKey;
        private Context context;

        LocationLookupTask(RequestType requestType, Context context, String response, String widgetKey) {
            this.requestType = requestType;
            this.response = response;
            this.widgetKey = widgetKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            return fetchLocationOrWeather(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLookupDone(result);
        }

        protected void onLookupDone(Boolean result) {
            // The result value is not used; the redraw follows every lookup.
            WeatherUtils.refreshWidgetsPeriodically(context);
        }

        protected Boolean fetchLocationOrWeather(String... arg0) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeather(response);
                if (weather != null) {
                    // The timestamp is what ForecastLoadTask compares against: read 25 minutes
                    // later the age is 1500000 ms, below 1800000, so the cache is reused.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (widgetKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context,widgetKey, weather);
                    }
                    // Only a successfully parsed response clears the refresh state and the
                    // requestedAddressIds entry; a failed parse changes neither.
                    WidgetStateHelper.stopWidgetRefresh(widgetKey);
                    if (WidgetStateHelper.requestedAddressIds.contains(widgetKey))
                        WidgetStateHelper.requestedAddressIds.remove(widgetKey);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP))
            {
                // Builds a current Address from the IP location as "City,Country" plus
                // coordinates, saves it under KEY_OBJECT_ADDRESS and flags current weather for
                // update.
                LocationNetwork location = parseLocation(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try
                {
                    address.setFormatted_address(location.getCity() +","+location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(),location.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address,"KEY_OBJECT_ADDRESS",context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                }catch (Exception e)
                {
                    // A null parse result or any failure below falls back to a string-resource
                    // name; geometry is present only if the failure happened after it was set.
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // Having coordinates, the address leads to a ForecastLoadTask; without them it is
                // a current address lacking geometry, so location detection is started again.
                refreshForAddress(address);
            }
            // Always TRUE, so it says nothing about whether parsing worked.
            return Boolean.TRUE;
        }
    }

    /**
     * Loads cached weather for its key in the background and, on the main thread, reuses it or
     * asks the loader for fresh data. As the loader's listener it forwards success unchanged and
     * reports errors under its own key.
     */
    private class ForecastLoadTask extends AsyncTask<String, String, WeatherEntity> implements WeatherListener {
        private Context context;
        private String key;
        double latitude;
        double longitude;

        public ForecastLoadTask(Context context, String key, double latitude, double longitude) {
            this.context = context;
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        /**
         * Holds the entry read by loadCachedWeather, the same object passed to onPostExecute.
         */
        WeatherEntity weather;
        @Override
        protected WeatherEntity doInBackground(String... arg0) {
            return loadCachedWeather(arg0);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeatherLoaded(result);
        }

        protected WeatherEntity loadCachedWeather(String... arg0) {
            weather = ApplicationModules.getInstants().getWeatherData(context, key);
            return weather;
        }

        protected void onCachedWeatherLoaded(WeatherEntity result) {
            // If either coordinate is exactly 0 nothing further happens, e.g. latitude 35.6 with
            // longitude 0.0 gets neither cache reuse nor a request.
            if (latitude != 0 && longitude != 0) {
                if (result != null) {
                    // This is an age in milliseconds; e.g. updated 20 minutes ago
                    // gives 1200000, under the 1800000 limit.
                    long ageMillis = System.currentTimeMillis() - result.getUpdatedTime();
                    // Cached data younger than 30 minutes is reused
                    if (ageMillis < (30 * 60 * 1000L)) {
                        // Clears the refreshing state for these coordinates and defers the redraw
                        // 1000 ms on the thread running onPostExecute.
                        WidgetStateHelper.stopWidgetRefresh(WeatherUtils.joinValues(latitude, longitude));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WeatherUtils.refreshWidgetsPeriodically(WidgetTransService.this.context);
                            }
                        }, 1000L);
                        return;
                    }
                }
                // Each request gets its own loader answering this task, and the "lat,lng" extra
                // travels with it so the callback's widgetKey matches the cache key used here.
                forecastFetcher = new WeatherDataLoader(this);
                forecastFetcher.setExtra(latitude + "," + longitude);
                forecastFetcher.getWeatherDataHourly(latitude, longitude, 0L);
            }
        }

        @Override
        public void onSuccess(RequestType requestType, String data, String widgetKey) {
            WidgetTransService.this.onSuccess(requestType, data, widgetKey);
        }

        @Override
        public void onError(RequestType requestType, int code, String message) {
            WidgetTransService.this.onError(requestType, code, key);
        }
    }
}
