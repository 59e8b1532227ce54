/*
 * Keeps an ongoing weather notification under id 1122 for one chosen address. Each intent runs
 * loadLocationWeather, which picks the current-location address from preferences or the first
 * saved address, and CachedWeatherTask then reads the cached weather under the key "lat,lng".
 * Cached data is shown at once; when it is missing or at least 15 minutes old, a
 * NOTIFI_TEMP_WEATHER request is sent. onSuccess passes the reply JSON to WeatherFetchTask, which
 * parses it, shows it and saves it back to the cache. showNotification reads the shared weather
 * and formattedAddress fields that these steps fill in.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.Currently;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * IntentService runs onHandleIntent on its worker thread, and the AsyncTasks below report back on
 * the main thread.
 */
@SuppressLint("NewApi")
public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Only the latest fetch task is kept; a new reply cancels the previous one.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Shown as the notification's address line and used as the channel name on API 26+.
     */
    private String formattedAddress;
    private Address address = new Address();
    /**
     * Shared state: both tasks write it and showNotification reads it.
     */
    private WeatherEntity weather;
    private PreferenceHelper preferences = new PreferenceHelper();

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        loadLocationWeather();
    }

    public void loadLocationWeather() {
        // The KEY_CURRENT_LOCATION preference chooses between the stored current-location address
        // and the first saved address.
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();

        // Cleared so that an address left from an earlier intent is never reused.
        address = null;

        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> list = Preference.getAddressList(this);
            if (list != null && list.size() > 0) {
                address = list.get(0);
            }
        }

        // With no address to report, the existing notification is cancelled.
        if (address == null) {
            NotificationManagerCompat notiManager = NotificationManagerCompat.from(this);
            notiManager.cancel(1122);
        }
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            final double lat = address.getGeometry().getLocation().getLat();
            final double lng = address.getGeometry().getLocation().getLng();

            String key;
            synchronized (this) {
                key = lat + "," + lng;
                // The String argument is not read by the task; lat and lng are passed so it can
                // request fresh data when the cache is stale.
                new CachedWeatherTask(NotificationService.this ,key ,lat ,lng ).execute(new String[] { "" });
            }
        }

    }

    @SuppressLint("NewApi")
    public void showNotification() {
        // When the ongoing notification is turned off in preferences, any shown one is removed and
        // nothing is built.
        boolean enableNotification = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!enableNotification) {
            NotificationManagerCompat notiManager = NotificationManagerCompat.from(this);
            notiManager.cancel(1122);
            return;
        }

        if (weather == null) {
            return;
        }

        Currently currently = weather.getCurrently();
        int tempReal = 0;
        String temperatureText = "";
        // The unit is stored as a string; Boolean.parseBoolean is true only for "true" in any
        // case, so null or any other value means Celsius.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                this));
        if (isFahrenheit) {
            // The model's temperature is treated as Fahrenheit, so this branch only rounds it and
            // the Celsius branch converts it first.
            tempReal = (int) Math.round(currently.getTemperature());
            temperatureText += tempReal + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Negative values are mapped into a separate icon range: -1..-130 °F becomes 141..270,
            // so -5 °F picks icon 145. The text keeps the real value, because temperatureText was built first.
            if (-130 <= tempReal && tempReal <= -1) {
                tempReal = (0 - tempReal) + 140;
            }
        } else {
            tempReal = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently
                    .getTemperature()));
            temperatureText += tempReal + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // Same remapping for Celsius: −1 to −60 becomes 61 to 120, e.g. −7 °C picks icon 67.
            if (-60 <= tempReal && tempReal <= -1) {
                tempReal = (0 - tempReal) + 60;
            }
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.custom_layout_notification);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Android 8.0 needs a notification channel
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the current address.
            CharSequence notificationChannelName = formattedAddress;
            String notificationChannelId = "com.pelranor.local.weather.report.weather.radar_Notification_weather_1.57.188";
            Log.d("ChannelID", notificationChannelId);

            try {

                // Every channel except this id is deleted, so only one weather channel remains.
                List<NotificationChannel> list = notificationManager.getNotificationChannels();
                for (NotificationChannel notificationChannel : list) {
                    String currentID = notificationChannel.getId();
                    if (!notificationChannelId.equals(currentID)) {
                        notificationManager.deleteNotificationChannel(currentID); // delete every other channel
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Initial NotificationChannel object
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, notificationChannelId);

            // Creating a channel whose id already exists updates its name, so the address shown in
            // settings follows the latest one.
            notificationManager.createNotificationChannel(notificationChannel); // add channel into NotificationManager
        } else {
            builder = new Notification.Builder(this);
        }
        if (isFahrenheit) {
            // Uses the remapped tempReal, so negative values reach the icon ranges above.
            builder.setSmallIcon(NotificationChecker.getFahrenheitIconRes(tempReal));
        } else {
            builder.setSmallIcon(NotificationChecker.getCelsiusIconRes(tempReal));
        }
        String currentTime = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        // The 12-hour setting swaps in "hh:mm a", e.g. 14:05 becomes "02:05 PM".
        if (is12HourFormat()) {
            currentTime = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        remoteViews.setTextViewText(R.id.tv_temperature_second, temperatureText);
        remoteViews.setTextViewText(R.id.tv_address_second, formattedAddress);
        remoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getMaxIconRes(currently.getIcon()));
        remoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getMinIconRes(currently.getIcon()));
        remoteViews.setTextViewText(R.id.tv_time_system, currentTime);
        builder.setAutoCancel(true);
        builder.setContentIntent(pIntent);
        builder.setContent(remoteViews);
        builder.setContentTitle("Check Title");
        builder.setContentText("Check");
        builder.setOngoing(true);
        Notification noti = builder.build();
        // The assignment replaces the builder's flags, leaving only FLAG_NO_CLEAR, so the user
        // cannot swipe the notification away.
        noti.flags = Notification.FLAG_NO_CLEAR;
        // Reusing id 1122 replaces the previous notification in place, and cancel(1122) elsewhere
        // removes it.
        notificationManager.notify(1122, noti);

    }

    /**
     * The setting is stored as a string; only "true" in any case selects the 12-hour format.
     */
    public boolean is12HourFormat() {
        String timeSetting = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H",
                this);
        return Boolean.parseBoolean(timeSetting);
    }

    /**
     * Parses a network reply away from the main thread, shows it and writes it to the cache.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        private Context context;
        private String weatherJson;

        WeatherFetchTask(Context context, String result) {
            weatherJson = result;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a background thread; the parsed weather goes to the field showNotification
            // reads.
            weather = WeatherUtils.parseWeather(weatherJson);
            // Shown right after parsing, before the updated time and address are stamped on the
            // entity.
            showNotification();

            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // Uses the same "lat,lng" key format as loadLocationWeather, so the next
                        // CachedWeatherTask finds this entry.
                        String key = lat + "," + lng;
                        ApplicationModules.getInstants().saveWeatherData(this.context, key, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always reports true, whatever the parse result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetched(result);
        }

        /**
         * An empty hook called from onPostExecute with the task's result.
         */
        protected void onFetched(Boolean result) {
        }
    }

    public void onSuccess(RequestType requestCode, String result, String videoId) {
        // Only notification-weather replies are handled; others are ignored.
        if (requestCode.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, result);
            weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType requestCode, int resultCode, String result) {
    }

    /**
     * Reads cached weather in the background, then decides on the main thread whether a network
     * request is needed.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String key;
        double latitude;
        double longitude;

        public CachedWeatherTask(Context context, String key, double lat, double lng) {
            this.context = context;
            this.key = key;
            this.latitude = lat;
            this.longitude = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Also writes the shared field, so showNotification displays the cached entry.
            weather = ApplicationModules.getInstants().getWeatherData(context, key);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            handleCachedResult(result);
        }

        /**
         * A missing or stale cache is fetched again; the answer comes back through onSuccess.
         */
        protected void handleCachedResult(WeatherEntity cachedWeather) {
            if (cachedWeather != null) {
                showNotification();
                // cached data younger than 15 minutes
                if ((System.currentTimeMillis() - cachedWeather.getUpdatedTime()) < 1 * 15 * 60 * 1000) {
                    // Reached when the age is under 900000 ms (15 × 60 × 1000); data saved 10
                    // minutes ago is 600000 ms old, so no request is made.
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(cachedWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Reached with no cache or an age of 900000 ms or more, e.g. 20 minutes; the cached
            // entry stays shown until onSuccess delivers the new data.
            new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(latitude, longitude, 0L);
        }
    }


}
