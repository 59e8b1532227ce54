/*
 * Runs a home-screen weather widget that shows the date, time, address and current conditions for
 * the address stored for each widget. onUpdate reads the time-format and unit preferences, then
 * calls updateWidget for each widget id. updateWidget either draws an empty layout or starts a
 * WeatherLoadTask, which fetches a WeatherEntity off the main thread and hands it to
 * bindWidgetViews to fill and push the RemoteViews. Button taps come back to this class as
 * broadcasts carrying an action extra, which onReceive dispatches. Refreshes are delegated to
 * WidgetService, and per-widget refresh and block state lives in WidgetStateHelper.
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

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created lazily in updateWidget and onReceive, so it is null until one of them runs on this
     * instance.
     */
    private WidgetAddressManager navigator;
    /**
     * Defaults used until loadPreferences runs. Only onUpdate calls loadPreferences, so renders
     * started from other paths use "C" and "12h".
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the most recent task, so a newer updateWidget call for the same widget can
     * cancel the previous one.
     */
    private WeatherLoadTask loadTask = null;



    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null) {
            navigator = new WidgetAddressManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // A null result means no address is stored for this widget, and the empty layout is shown
        // instead of weather.
        Address address = navigator.loadAddress(context, WidgetStateHelper.getWidgetAddressPosition(context, appWidgetId), appWidgetId);

        // A fresh RemoteViews is built on every call, so any view that bindWidgetViews leaves
        // unset shows its layout default rather than an older value.
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The joined latitude and longitude form the key used to fetch weather and to look up
            // WidgetStateHelper.requestedAddressIds.
            String addressId = WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                // AsyncTask.cancel stops the earlier task's onPostExecute from running, so a
                // slower, older fetch cannot overwrite this render of the same widget.
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, widgetViews, address, addressId);
            // The string argument reaches loadWeather, but the fetch is keyed only by the location
            // captured in the constructor.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * doInBackground runs on a worker thread. onPostExecute runs on the main thread with its
     * result, which may be null when no weather is stored.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showWeather((WeatherEntity) o);
        }

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        protected WeatherEntity loadWeather(String... params) {
            return navigator.fetchWeather(context, location);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            bindWidgetViews(context, manager, widgetId, views, address, location, weatherEntity);
        }
    }

    private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address entity, String addressId, WeatherEntity weatherEntity) {
        // Builds the day string as the short weekday name followed by DateUtils' formatted current
        // date.
        String dayString = DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        // Device offset in milliseconds is the raw offset plus DST savings while DST is in effect.
        // For a zone at +1h in summer time this gives 3600000 + 3600000 = 7200000.
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        String timeString = DateUtils.formatNow(timeZoneOffset, "HH:mm");
        if (timeFormat.equals("12h")) {
            timeString = DateUtils.formatNow(timeZoneOffset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, timeString);
        views.setTextViewText(R.id.tv_day_widget, dayString);
        // Set here so the address shows on every path except the null-weather branch, which later
        // replaces it with "--".
        views.setTextViewText(R.id.tv_address_widget, entity.getFormatted_address());

        boolean showLoading = false;

        if (weatherEntity != null) {
            int timeOffset = 0;
            try {
                // The entity offset is in hours as a string, so "5.5" becomes 5.5 × 3600000 =
                // 19800000 ms. If parsing fails, the offset stays 0.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // After this step timeOffset always equals the device offset, so every hour key below
            // is computed in device local time.
            if (timeOffset != timeZoneOffset) {
                timeOffset = timeZoneOffset;
            }

            String updatedTimeString = DateUtils.formatNow(timeOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                updatedTimeString = DateUtils.formatNow(timeOffset, "hh:mm a");
            }
            // The key holds a two-digit year, month, day and hour, so two times match only when
            // they fall in the same clock hour.
            String currentHourKey = DateUtils.formatNow(timeOffset, "yyMMddHH");

            // currently.time is in seconds and is scaled to milliseconds. A null key is treated
            // the same as a different hour.
            String currentlyHourKey = DateUtils.formatDateTime(weatherEntity.getCurrently().getTime() * 1000L, timeOffset, "yyMMddHH");

            // Current data is from another hour: use the hourly entry for the present hour instead
            if (currentlyHourKey == null || !currentHourKey.equals(currentlyHourKey)) {
                ArrayList<DataHour> dataList = new ArrayList<>();
                DataHour dataHour = null;
                boolean foundHourly = false;

                dataList = weatherEntity.getHourly().getData();

                // Stops at the first hourly entry in the current hour and skips null entries. If
                // nothing matches, dataHour still points at the last entry examined, and only
                // foundHourly stops it from being used.
                for (int i = 0; i < dataList.size(); i++) {
                    dataHour = dataList.get(i);
                    if (dataHour != null) {

                        String dataTimeHour = DateUtils.formatDateTime(dataHour.getTime() * 1000L, timeOffset, "yyMMddHH");


                        if (currentHourKey.equals(dataTimeHour)) {
                            foundHourly = true;
                            break;
                        }
                    }
                }

                // When no hourly entry matches, no weather fields are set and the layout defaults
                // for summary, icon and temperature stay visible until the requested refresh.
                if (foundHourly) {
                    views.setTextViewText(R.id.tv_address_widget, entity.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(dataHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // Source temperatures are Fahrenheit and are rounded before and after
                        // conversion. For example, 71.6 becomes 72, then about 22.2, then 22.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");

                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");

                    }

                    // 1800000 ms is 30 minutes. Stale data asks WidgetService for a refresh on
                    // this hourly fallback path, and that request passes no address id.
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {


                        requestWeatherRefresh(context, entity, null);
                    }
                } else {
                    requestWeatherRefresh(context, entity, null);
                }
            } else {

                views.setTextViewText(R.id.tv_address_widget, entity.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");

                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }


            }
        } else {
            // With no stored weather, a refresh is requested and the spinner shown unless this
            // address id is blocked. A blocked id stays blocked until the user taps refresh.
            if (!WidgetStateHelper.requestedAddressIds.contains(addressId)) {
                requestWeatherRefresh(context, entity, null);
                showLoading = true;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");

        }


        // Each action gets its own PendingIntent because buildPendingIntent puts the widget id in
        // the intent action.
        PendingIntent pendingNext = buildPendingIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingPrevious = buildPendingIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefresh = buildPendingIntent(context, appWidgetId, "WIDGET_REFRESH");


        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

        // Next and previous always stay hidden, even though their click intents are attached
        // above.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(appWidgetId));

        // The spinner replaces the refresh button while WidgetStateHelper reports this widget as
        // refreshing.
        if (WidgetStateHelper.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);

        }
        // The fetch just requested in the null-weather branch also shows the spinner, even if the
        // widget is not flagged as refreshing.
        if (showLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes the intents differ under Intent.filterEquals, so
        // with request code 0 and FLAG_UPDATE_CURRENT each widget keeps its own extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", entity.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        views.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Until this call nothing is shown; all earlier set calls only record operations on the
        // RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }


    public void loadPreferences(Context context) {

        // The flag is stored as a string, and Boolean.parseBoolean yields false for null or
        // anything but "true". So only a stored "true" selects 12h, and a missing key gives 24h.
        Boolean isFormat24H = !Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (!isFormat24H) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }


        // As above, only a stored "true" selects Fahrenheit, and any other value, including a
        // missing key, falls back to Celsius.
        Boolean isFahrenheitTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheitTemp) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }


    /**
     * Used when no address is stored. The empty layout shows the day and the current time
     * formatted by UtilsLib, and tapping it opens SettingActivity with the widget id so an address
     * can be chosen.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayString = DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, dayString);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }


    private PendingIntent buildPendingIntent(Context context, int appWidgetId, String action) {
        // An explicit broadcast back to this provider class, so onReceive gets the tap.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // onReceive reads this extra key to decide which action to run. The intent action also
        // carries the widget id so PendingIntents stay distinct per widget and per button.
        intent.putExtra("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers in this class pass either an Address or an address id and leave the other null.
     * WidgetService gets both extras, plus a WIDGET_REFRESH marker.
     */
    public void requestWeatherRefresh(Context context, Address address, String addressId) {

        Intent refreshIntent = new Intent(context, WidgetService.class);
        refreshIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refreshIntent.putExtra("ADDRESS_ENTITY", address);
        refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);

        WidgetService.start(context, refreshIntent);
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Starts WidgetService when the first widget is added. Any exception from starting it is
        // ignored.
        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.start(context, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Runs when the last widget is removed. It clears the shared widget state, then stops
            // the service only if it is running.
            WidgetStateHelper.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent stopIntent = new Intent(context, WidgetService.class);
                context.stopService(stopIntent);
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are loaded first so that every updateWidget call in this batch renders with
        // the current time format and unit.
        loadPreferences(context);
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Each widget is wrapped in its own try, so one widget's failure does not stop the
            // rest from updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still handles the standard widget broadcasts, such as update, enable and
        // disable. The custom handling below runs only for intents that have extras.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the extra is missing, and that value is passed on to the navigator or
        // state helper unchanged.
        int id = -1;

        if (extras.containsKey("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + id + "]: " + action);
            if (navigator == null) {
                navigator = new WidgetAddressManager();
            }
            if (action.equals("WIDGET_NEXT")) {
                navigator.showNextAddress(context, id);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                navigator.showPreviousAddress(context, id);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // A manual refresh clears any block on this address id, marks the widget as
                // refreshing and schedules periodic widget refreshes. It then asks WidgetService
                // to refresh by id only, without an Address.
                String addressId = WidgetStateHelper.getWidgetAddressId(context, id);

                if (WidgetStateHelper.requestedAddressIds.contains(addressId)) {
                    WidgetStateHelper.requestedAddressIds.remove(addressId);
                }
                WidgetStateHelper.startWidgetRefresh(id, addressId);
                WeatherUtils.refreshWidgetsPeriodically(context);
                requestWeatherRefresh(context, null, addressId);
            }

        }
    }
}
