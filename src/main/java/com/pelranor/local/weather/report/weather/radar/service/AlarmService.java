/*
 * Runs one weather-notification refresh when started with an HOUR_OF_DAY extra that matches the
 * current hour. refreshWeather picks an address: the saved current-location address, or else the
 * first saved address. It then shows the weather cached under that address's "lat,lng" key if the
 * data is under 15 minutes old. Otherwise, when the network is up, it requests fresh data;
 * onSuccess parses the reply on LoadWeatherTask, caches it and posts the notification. The fields
 * address, formattedAddress and weather carry state between these steps, so refreshWeather must
 * run before any callback reads them. Notification id 1100 is cancelled when no address is found.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.Currently;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Replaced on each refresh and read again by LoadWeatherTask to build the cache key and the
     * address label, so it must still hold the address the request was made for.
     */
    private Address address = new Address();
    /**
     * Used as the notification title and as the Android O channel name and description.
     */
    private String formattedAddress;
    /**
     * The data showNotification renders; while it is null, showNotification posts nothing.
     */
    private WeatherEntity weather;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    public AlarmService() {
        super("AlarmService");
    }

    /**
     * Runs on the IntentService worker thread; a null intent, missing extras or a missing
     * HOUR_OF_DAY key makes it return without work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("HOUR_OF_DAY")) {
                    int hour = intent.getExtras().getInt("HOUR_OF_DAY");
                    // Hour comes from the formatted "HH" text, 0 to 23; at 07:45 "07" parses to 7,
                    // so an extra of 7 passes the check below and 8 does not.
                    int currentHourOfDay = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                    int minuteOfToDay = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
                    DebugLog.loge("hour: " + hour);
                    DebugLog.loge("currentHour: " + currentHourOfDay);
                    DebugLog.loge("currentMinutes: " + minuteOfToDay);

                    // Refreshes only within the hour passed in the extra, so an alarm delivered
                    // in another hour does nothing.
                    if (hour == currentHourOfDay) {
                        refreshWeather();
                    }
                }
            }
        }
    }

    /**
     * Builds the text from the current conditions and posts it with the fixed id 1100, so each
     * call replaces the previous notification instead of adding one.
     */
    private void showNotification() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // Default text is Celsius: the stored temperature goes through fahrenheitToCelsius and
            // Math.round, so a converted 20.4 shows as "20°C" and 20.5 as "21°C", followed by the
            // translated summary in brackets.
            String temperatureText = Math.round(WeatherUtils.fahrenheitToCelsius((currently.getTemperature()))) + "°C " + "(" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Boolean.parseBoolean is true only for the text "true" in any case; any other stored
            // value, including null, keeps the Celsius text.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temperatureText = Math.round((currently.getTemperature())) + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }
            int resToShow = WeatherUtils.getMaxIconRes(currently.getIcon());
            String notifChannelId = "";
            Notification.Builder notificationBuilder;
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification must name an existing channel, so the channel is
            // created here before notify is called.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelTitle = formattedAddress;
                notifChannelId = "com.pelranor.local.weather.report.weather.radar_Notification_weather_1.57.188";
                String channelDescription = formattedAddress;

                // A failure while listing or deleting channels is only printed; the new channel is
                // still created and the notification still posted.
                try {
                    /** delete older channels so only the current one remains */
                    List<NotificationChannel> notificationChannels = mNotifyManager.getNotificationChannels();
                    for (NotificationChannel notificationChannel : notificationChannels) {
                        if (!notifChannelId.equals(notificationChannel.getId()))
                            mNotifyManager.deleteNotificationChannel(notificationChannel.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Low importance makes the channel post without sound on Android O and later.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(notifChannelId, channelTitle, importance);
                notificationBuilder = new Notification.Builder(this, notifChannelId);
                mNotifyManager.createNotificationChannel(mChannel);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for this
            // intent, so tapping always uses the newly built one.
            mNotifyManager.notify(1100, notificationBuilder
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(temperatureText)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(resToShow).build());
        }
    }

    /**
     * Chooses the address, then uses cached weather or starts a network request; it returns before
     * any result arrives when a request is made.
     */
    private void refreshWeather() {
        boolean mIsCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type typeOfAddress = new TypeToken<Address>() {
        }.getType();
        // Cleared first so an address from an earlier run is never reused when neither source
        // yields one now.
        address = null;
        if (mIsCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", typeOfAddress, this);
        } else {
            // A null or empty list leaves address null, which cancels the notification below.
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0)
                address = addressList.get(0);
        }

        // With no address to report, any notification still showing is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null) {
            // An address without geometry or location leaves the notification as it is; no lookup
            // or request happens.
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                formattedAddress = address.getFormatted_address();
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();

                // Key is the two doubles joined by a comma, e.g. 21.0285 and 105.8542 give
                // "21.0285,105.8542"; LoadWeatherTask builds the same string, which is what lets a
                // later run find the cached data.
                String key = lat + "," + lng;

                WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(this, key);


                if (weatherData != null) {
                    // Freshness window is 1000*60*15 = 900000 ms: data updated 10 minutes ago
                    // (600000 ms) is shown directly, data from 20 minutes ago falls through to a
                    // network request.
                    if (System.currentTimeMillis() - weatherData.getUpdatedTime() < 1000 * 60 * 15) {
                        String lastUpdate = UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss");
                        DebugLog.loge("\nUse data in DB" + " - Data updated: " + lastUpdate);
                        weather = weatherData;
                        showNotification();
                        return;
                    }
                }

                // A fresh fetch needs the network; the result comes back through onSuccess.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // Without a network connection nothing is requested and the existing
                    // notification is left unchanged.
                    new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lng, 0L);
                }
            }
        }
    }

    /**
     * Latest parsing task; kept so a newer response can cancel one still running.
     */
    private LoadWeatherTask weatherTask;

    @Override
    public void onSuccess(RequestType type, String response, String kay) {
        // Only NOTIFI_WEATHER replies are handled; cancelling the previous task means its
        // onPostExecute does not run, so only the newest response posts a notification.
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new LoadWeatherTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType type, int error, String key) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Parses and caches the response on a background thread, then publishes it from onPostExecute
     * on the main thread.
     */
    private class LoadWeatherTask extends AsyncTask<String, String, Boolean> {
        String responseJson;
        Context context;

        LoadWeatherTask(Context cxt, String response) {
            super();
            responseJson = response;
            context = cxt;
        }

        WeatherEntity parsedWeather = null;

        @Override
        protected Boolean doInBackground(String... params) {
            return loadWeatherData(params);
        }

        @Override
        protected void onPostExecute(Boolean s) {
            onTaskDone(s);
        }

        protected Boolean loadWeatherData(String... params) {
            // When parsing yields null nothing is cached, and onTaskDone then sets weather to
            // null, so no notification is posted.
            parsedWeather = WeatherUtils.parseWeather(responseJson);
            if (parsedWeather != null) {
                // Stamped with the current time so refreshWeather treats this entry as fresh for
                // the next 15 minutes.
                parsedWeather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    parsedWeather.setAddressFormatted(address.getFormatted_address());

                    // A missing geometry throws here and is only printed; the parsed weather is
                    // still shown, just not cached.
                    try {
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();

                        String key = lat + "," + lng;
                        ApplicationModules.getInstants().saveWeatherData(context, key, parsedWeather);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
            // Always true; onTaskDone ignores the value.
            return true;
        }

        protected void onTaskDone(Boolean s) {
            // Runs on the main thread after parsing, so weather is set just before
            // showNotification reads it.
            weather = parsedWeather;
            showNotification();
        }
    }

}
