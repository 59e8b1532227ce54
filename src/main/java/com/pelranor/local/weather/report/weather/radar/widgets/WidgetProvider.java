/*
 * Runs a home-screen weather widget that shows, for each widget id, the weather at the address
 * chosen for it. An update looks up that address. With no address it draws an empty layout.
 * Otherwise it starts a WeatherFetchTask, which reads the format preferences and loads weather for
 * the address's lat/lng key off the main thread, then fills the widget views on the main thread.
 * Button taps come back to this class as broadcasts carrying an action extra: next and previous go
 * to the address manager, and refresh marks the widget as refreshing and asks WidgetService for
 * new data. The temperatureUnit and timeFormat fields must be set by loadFormatPreferences before
 * views are built, or the defaults apply.
 */
package com.pelranor.local.weather.report.weather.radar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.activities.SettingActivity;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {


    private PreferenceHelper preferences;
    /**
     * Created lazily by updateWidget and onReceive; the fetch task reads it in the background,
     * which holds because updateWidget creates it before starting any task.
     */
    private WidgetAddressManager weatherLoader;
    /**
     * Either "C" or "F", set by loadFormatPreferences; "C" until that runs.
     */
    private String temperatureUnit;
    /**
     * Either "12h" or "24h", set by loadFormatPreferences; "12h" until that runs.
     */
    private String timeFormat;
    /**
     * Holds the last task started, so updateWidget can cancel it if a newer update arrives for the
     * same widget.
     */
    private WeatherFetchTask refreshTask;

    public WidgetProvider() {
        this.temperatureUnit = "C";
        this.timeFormat = "12h";
        this.refreshTask = null;
        this.preferences = new PreferenceHelper();
    }

    /**
     * Builds one widget: chooses between the empty layout and an async fetch followed by
     * bindWeatherViews, and never touches other widget ids.
     */
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID) {
        if (this.weatherLoader == null) {
            this.weatherLoader = new WidgetAddressManager();
        }
        this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The address comes from the position stored for this widget id; a null result means no
        // address is set up, so the empty layout is drawn.
        final Address address = this.weatherLoader.loadAddress(context, WidgetStateHelper.getWidgetAddressPosition(context, appWidgetID), appWidgetID);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            // Loaded here because this path skips the task, whose doInBackground is what normally
            // loads the formats.
            loadFormatPreferences(context);
            appWidgetManager.updateAppWidget(appWidgetID, this.buildEmptyViews(context, appWidgetID));
        }
        else {
            // The lat/lng pair becomes the cache key passed to fetchWeather and checked against
            // requestedAddressIds when no weather is found.
            final String locationKey = WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // A new update cancels the previous task when it was for the same widget, so an older
            // fetch cannot overwrite the newer binding; a task for another widget runs on.
            if (this.refreshTask != null && this.refreshTask.widgetId == appWidgetID) {
                this.refreshTask.cancel(true);
            }
            this.refreshTask = new WeatherFetchTask(context, appWidgetManager, appWidgetID, remoteViews, address, locationKey);
            // The string argument is ignored by doInBackground.
            this.refreshTask.execute("");
        }
    }

    /**
     * Runs on the main thread from onPostExecute, fills the views and pushes them to the manager.
     * A null weatherEntity draws "--" placeholders and may request a fetch.
     */
    private void bindWeatherViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetID, final RemoteViews remoteViews, final Address address, final String addressKey, final WeatherEntity weatherEntity) {
        final String dayText = DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        // Device offset in milliseconds, including daylight saving when it is in effect; for
        // example, a zone at UTC+1 in summer gives 3600000 + 3600000 = 7200000.
        int offsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetMillis += TimeZone.getDefault().getDSTSavings();
        }
        final String time24h = DateUtils.formatNow(offsetMillis, "HH:mm");
        String timeText;
        if (this.timeFormat.equals("12h")) {
            timeText = DateUtils.formatNow(offsetMillis, "hh:mm a");
        }
        else {
            timeText = time24h;
        }
        remoteViews.setTextViewText(R.id.tv_date_time,timeText);
        remoteViews.setTextViewText(R.id.tv_day_widget,dayText);
        remoteViews.setTextViewText(R.id.tv_address_widget,address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        boolean showRefreshAnimation;
        if (weatherEntity != null) {
            int entityOffset;
            try {
                // The entity's offset is a string of hours; for example, "5.5" gives 5.5 × 3600000
                // = 19800000 ms. A parse failure falls back to 0.
                entityOffset = (int)(Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            }
            catch (Exception ex) {
                DebugLog.loge(ex);
                entityOffset = 0;
            }
            // The device's own offset is used in the end
            if (entityOffset != offsetMillis) {
                entityOffset = offsetMillis;
            }
            DateUtils.formatNow(entityOffset, "HH:mm");
            if (this.timeFormat.equals("12h")) {
                DateUtils.formatNow(entityOffset, "hh:mm a");
            }
            // The pattern yyMMddHH acts as an hour key. Two instants match only if they fall in
            // the same clock hour under entityOffset. Entity times are in seconds, hence the ×
            // 1000.
            final String currentHourKey = DateUtils.formatNow(entityOffset, "yyMMddHH");
            final String currentlyHourKey = DateUtils.formatDateTime(weatherEntity.getCurrently().getTime() * 1000L, entityOffset, "yyMMddHH");
            if (currentlyHourKey == null || currentlyHourKey == null || !currentHourKey.equals(currentlyHourKey)) {
                // Current conditions are not from this hour; use the matching hourly entry
                final ArrayList<DataHour> data = weatherEntity.getHourly().getData();
                DataHour dataHour = null;
                boolean found = false;
                int index = 0;
                // Linear scan for the first non-null hourly entry in the current hour; null
                // entries are skipped.
                while (index < data.size()) {
                    final DataHour hour = data.get(index);
                    if (hour != null && currentHourKey.equals(DateUtils.formatDateTime(hour.getTime() * 1000L, entityOffset, "yyMMddHH"))) {
                        dataHour = hour;
                        found = true;
                        break;
                    }
                    ++index;
                }
                if (found) {
                    remoteViews.setTextViewText(R.id.tv_address_widget,address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(dataHour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(dataHour.getIcon()));
                    if (this.temperatureUnit.equals("C")) {
                        // The stored temperature is treated as Fahrenheit. It is rounded,
                        // converted, then rounded again; for example, 71.6 becomes 72, then 22.2,
                        // then 22.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    }
                    else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // Clears any bitmap set on iv_background_widget, so only the resource
                    // backgrounds set in this method remain.
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Data older than half an hour triggers a refresh
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                        this.requestWeatherService(context, address, null);
                    }
                }
                else {
                    // No hourly entry covers this hour, so the data is too old to show and is refreshed
                    this.requestWeatherService(context, address, null);
                }
            }
            else {
                // Current conditions fall in this hour, so they are shown directly without
                // checking the update age.
                remoteViews.setTextViewText(R.id.tv_address_widget,address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(weatherEntity.getCurrently().getIcon()));
                if (this.temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                }
                else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            }
            showRefreshAnimation = false;
        }
        else {
            // The fetch is skipped when this lat/lng key is already in requestedAddressIds, so
            // repeated updates don't send duplicate requests. The spinner is forced on only when a
            // request goes out here.
            showRefreshAnimation = false;
            if (!WidgetStateHelper.requestedAddressIds.contains(addressKey)) {
                this.requestWeatherService(context, address, null);
                showRefreshAnimation = true;
            }
            remoteViews.setTextViewText(R.id.tv_address_widget,"--");
            remoteViews.setTextViewText(R.id.tv_summary_widget,"--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget,"");
            remoteViews.setTextViewText(R.id.tv_temperature_type,"");
        }
        // Each button fires a broadcast back to this provider; createPendingIntent makes the
        // intent action unique per widget and button.
        final PendingIntent nextIntent = this.createPendingIntent(context, appWidgetID, "WIDGET_NEXT");
        final PendingIntent previousIntent = this.createPendingIntent(context, appWidgetID, "WIDGET_PREVIOUS");
        final PendingIntent refreshIntent = this.createPendingIntent(context, appWidgetID, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // Next and previous get click intents but stay hidden.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(appWidgetID));
        // The spinner state comes from WidgetStateHelper; showRefreshAnimation below can force it
        // on but never off.
        if (WidgetStateHelper.isWidgetRefreshing(appWidgetID)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (showRefreshAnimation) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // Tapping the widget body opens SettingActivity. The action is set to the widget id, so
        // with request code 0 and FLAG_UPDATE_CURRENT each widget keeps its own PendingIntent
        // instead of overwriting another widget's extras.
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, new Intent(context, SettingActivity.class).setAction(String.valueOf(appWidgetID)).putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
    }

    /**
     * Both flags are stored as strings. Only "true", in any case, turns on 12h time or Fahrenheit;
     * any other value, or a missing one (null), gives 24h and Celsius.
     */
    public void loadFormatPreferences(final Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            this.timeFormat = "12h";
        }
        else {
            this.timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            this.temperatureUnit = "F";
        }
        else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Layout for a widget with no address: today's day and date, the current time in the chosen
     * format, and a tap that opens SettingActivity with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(final Context context, final int appWidgetId) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty,DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
       if (this.timeFormat.equals("12h"))
           remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
       else remoteViews.setTextViewText(R.id.tv_time_widget_empty,UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm"));
        // Same reason as in bindWeatherViews: the widget id as action keeps this PendingIntent
        // separate per widget.
        final Intent intent = new Intent(context, SettingActivity.class).setAction(String.valueOf(appWidgetId)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("appWidgetId", appWidgetId);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }

    /**
     * Builds an explicit broadcast to this provider class. The action is the button name plus the
     * widget id, for example "WIDGET_REFRESH7" for widget 7, so each PendingIntent stays distinct.
     * onReceive reads the button name from the extra, not from the action.
     */
    private PendingIntent createPendingIntent(final Context context, final int appWidgetId, final String action) {
        final Intent intent = new Intent(context, this.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers here pass either an address or an address id, with null for the other; the service
     * receives both extras as given.
     */
    public void requestWeatherService(final Context context, final Address address, final String addressId) {
        final Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.start(context, intent);
    }

    /**
     * Runs when the first widget instance is placed; failures to start the service are swallowed.
     */
    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        try {
            WidgetService.start(context, new Intent(context, WidgetService.class));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Runs when the last widget is removed: stored widget state is reset and the service is
     * stopped if running, then the base class is notified.
     */
    @Override
    public void onDisabled(final Context context) {
        try {
            WidgetStateHelper.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        }
        catch (Exception ex) {
        }
        super.onDisabled(context);
    }

    /**
     * Each id is updated on its own, so an exception for one widget doesn't stop the rest.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        for (int appWidgetID : appWidgetIds) {
            try {
                this.updateWidget(context, appWidgetManager, appWidgetID);
            }
            catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Handles this provider's own button broadcasts. Intents without the action extra, including
     * system widget updates, skip that block. Every intent then goes to super, which dispatches
     * onUpdate, onEnabled and onDisabled.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            final Bundle extras = intent.getExtras();
            String action = "";
            // Stays -1 when the id extra is absent.
            int appWidgetId = -1;
            if (extras.containsKey("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", ""));
            }
            if (extras.containsKey("appWidgetId")) {
                appWidgetId = extras.getInt("appWidgetId", 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (this.weatherLoader == null) {
                    this.weatherLoader = new WidgetAddressManager();
                }
                // The checks are separate ifs, but an action string can match at most one of them.
                if (action.equals("WIDGET_NEXT")) {
                    this.weatherLoader.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    this.weatherLoader.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Refresh drops the widget's address id from the requested set and marks the
                    // widget as refreshing, so the next bind shows the spinner. It then
                    // reschedules the periodic refresh and asks the service to fetch by id only.
                    final String widgetAddressId = WidgetStateHelper.getWidgetAddressId(context, appWidgetId);
                    if (WidgetStateHelper.requestedAddressIds.contains(widgetAddressId)) {
                        WidgetStateHelper.requestedAddressIds.remove(widgetAddressId);
                    }
                    WidgetStateHelper.startWidgetRefresh(appWidgetId, widgetAddressId);
                    WeatherUtils.refreshWidgetsPeriodically(context);
                    this.requestWeatherService(context, null, widgetAddressId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Carries one widget's update across threads: the fetch runs in the background and binding
     * happens on the main thread. After cancel(true), AsyncTask skips onPostExecute, so a
     * cancelled task never binds.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity>
    {
        private Address address;
        private String addressKey;
        private Context context;
        private AppWidgetManager manager;
        /**
         * Read by updateWidget to decide whether a newer update should cancel this task.
         */
        private int widgetId;
        private RemoteViews views;

        public WeatherFetchTask(final Context context, final AppWidgetManager manager, final int widgetId, final RemoteViews views, final Address address, final String addressKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        @Override
        protected WeatherEntity doInBackground(final String... array) {
            // Loaded before the fetch, so the format fields are set when onPostExecute binds the
            // views.
            WidgetProvider.this.loadFormatPreferences(this.context);
            // May return null, which sends bindWeatherViews down its placeholder branch.
            return WidgetProvider.this.weatherLoader.fetchWeather(this.context, this.addressKey);
        }

        @Override
        protected void onPostExecute(final WeatherEntity weatherEntity) {
            WidgetProvider.this.bindWeatherViews(this.context, this.manager, this.widgetId, this.views, this.address, this.addressKey, weatherEntity);
        }
    }
}
