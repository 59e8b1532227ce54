/*
 * Draws a weather widget and handles its buttons. onUpdate reads the time and unit settings, then
 * updateWidget picks each widget's address through WidgetAddressManager. With no address it shows
 * an empty layout; otherwise it starts a WeatherLoadTask that reads the weather off the main
 * thread and passes it to renderWidget. renderWidget fills the views from the current or matching
 * hourly data, asks WidgetTransService for fresh data when it is missing or stale, and attaches
 * next, previous and refresh broadcasts that come back to onReceive. Per-widget address and
 * refresh state lives in WidgetStateHelper, which the navigation calls share.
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
import com.pelranor.local.weather.report.weather.radar.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Both fields are set from preferences by loadSettings, which onUpdate calls before drawing;
     * until then an instance uses Celsius and the 12-hour clock.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";

    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Created lazily by updateWidget or onReceive, whichever runs first on this instance.
     */
    private WidgetAddressManager addressManager;

    /**
     * The last load started by this provider instance. Starting a new load for the same widget id
     * cancels it; a load for another widget runs on.
     */
    private WeatherLoadTask weatherTask = null;

    /**
     * Runs the weather lookup on a background thread and renders on the main thread in
     * onPostExecute. A cancelled AsyncTask skips onPostExecute, so a replaced load for the same
     * widget never draws over the newer one.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private String addressId;
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        protected WeatherEntity loadWeather(String... params) {
            return addressManager.fetchWeather(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverWeather(weatherEntity);
        }

        protected void deliverWeather(WeatherEntity weatherEntity) {
            renderWidget(context, manager, widgetId, views, address, addressId, weatherEntity);
        }
    }

    /**
     * The address is resolved first; the RemoteViews built here are filled only after the load
     * finishes.
     */
    public void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        if (addressManager == null) {
            addressManager = new WidgetAddressManager();
        }

        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's saved position (-1 for a new widget, clamped to the first address) is kept
        // across redraws, so next/previous stay on their address.
        Address address = addressManager.loadAddress(context, WidgetStateHelper.getWidgetAddressPosition(context, widgetId), widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        // With no saved addresses, the empty layout is drawn at once and no load starts.
        if (address == null) {
            manager.updateAppWidget(widgetId, createEmptyViews(context, widgetId));
        } else {
            String addressId = WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(context, manager, widgetId, views, address, addressId);
            weatherTask.execute("");
        }
    }

    private void renderWidget(Context context, AppWidgetManager manager, int widgetId, RemoteViews views,
                              Address address, String addressId, WeatherEntity weatherEntity) {
        // Date, time and address are set before the weather is checked, so they show even when no
        // data exists.
        String formatDate = DateUtils.formatCurrentDateWithPattern(context, "EEE")
                + " " + DateUtils.formatCurrentDate(context);

        // Device offset from UTC in milliseconds, including daylight saving when it applies now:
        // for example, a +1h zone in summer time gives 3,600,000 + 3,600,000 = 7,200,000.
        int gmtOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            gmtOffset += TimeZone.getDefault().getDSTSavings();
        }
        String formatTime = DateUtils.formatNow(gmtOffset, "HH:mm");

        // timeFormat is "12h" or "24h" from loadSettings; "hh:mm a" gives a time such as 02:05 PM,
        // while "HH:mm" gives 14:05.
        if (timeFormat.equals("12h")) {
            formatTime = DateUtils.formatNow(gmtOffset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, formatTime);
        views.setTextViewText(R.id.tv_day_widget, formatDate);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        // Set only when no weather is stored; it then controls the placeholders and whether the
        // refresh animation shows below.
        boolean loadOnline = false;
        if (weatherEntity != null) {
            int timeOffset = 0;
            try {
                // The offset is stored in hours as text: "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms. Text that does not parse leaves 0 and is logged.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Whatever the entity's offset is, the device offset computed above is the one used
            // for formatting after this step.
            if (timeOffset != gmtOffset) {
                timeOffset = gmtOffset;
            }

            String formatNowTime = DateUtils.formatNow(timeOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                formatNowTime = DateUtils.formatNow(timeOffset, "hh:mm a");
            }

            // Hour-resolution keys in the yyMMddHH form let "now" and a data timestamp be compared
            // as strings; they match only within the same local hour.
            String nowDate = DateUtils.formatNow(timeOffset, "yyMMddHH");

            // Data times are in seconds, so they are multiplied by 1000 to get milliseconds.
            String currentlyDate = DateUtils.formatDateTime(weatherEntity.getCurrently().getTime() * 1000L, timeOffset, "yyMMddHH");
            // When the current data is from another hour, use the hourly entry for this hour
            // instead. If none matches, the text views keep their layout defaults and a refresh
            // is requested.
            if (currentlyDate == null || currentlyDate == null || !nowDate.equals(currentlyDate)) {
                List<DataHour> dataHours = new ArrayList<>();
                DataHour hourly = null;
                boolean foundNow = false;
                // Scans for the first non-null hourly entry in the current hour; when one is
                // found, hourly keeps that entry.
                for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {
                    hourly = weatherEntity.getHourly().getData().get(i);
                    if (hourly != null) {
                        String hourlyDate = DateUtils.formatDateTime(hourly.getTime() * 1000L, timeOffset, "yyMMddHH");
                        if (nowDate.equals(hourlyDate)) {
                            foundNow = true;
                            break;
                        }
                    }
                }
                if (foundNow) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourly.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(hourly.getIcon()));
                    // In Celsius mode the stored temperature is rounded, passed to
                    // fahrenheitToCelsius and rounded again; in Fahrenheit mode it is only
                    // rounded.
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" +
                                Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hourly.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourly.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);

                    // Data whose updated time is 30 × 60 × 1000 = 1,800,000 ms (30 minutes) old or
                    // more still draws, but also requests a refresh.
                    if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 30 * 60 * 1000) {
                        startRefreshService(context, address, null);
                    }
                } else {
                    startRefreshService(context, address, null);
                }
            } else {
                // The current data is from this hour, so it is used directly, with the same unit
                // handling as the hourly branch.
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" +
                            Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            loadOnline = true;
        }

        if (loadOnline) {
            // An address id already in requestedAddressIds shows placeholders without another
            // request. loadOnline then turns false, so the animation appears only if the widget is
            // marked as refreshing.
            if (!WidgetStateHelper.requestedAddressIds.contains(addressId)) {
                loadOnline = true;
                startRefreshService(context, address, null);
            } else {
                loadOnline = false;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button gets its own broadcast, told apart by an action that includes the widget id.
        PendingIntent nextIntent = buildActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent previousIntent = buildActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = buildActionIntent(context, widgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);


        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(widgetId));
        // A widget marked by startWidgetRefresh with a non-empty id shows the animation instead of
        // the refresh button until stopWidgetRefresh clears the mark.
        if (WidgetStateHelper.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A request started just above also shows the animation, even when the widget is not
        // marked as refreshing.
        if (loadOnline) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent widgetClickForecastIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent separate, because
        // PendingIntents with the same request code are not told apart by extras alone.
        widgetClickForecastIntent.setAction(String.valueOf(widgetId));
        widgetClickForecastIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears the activity's existing task before
        // SettingActivity starts.
        widgetClickForecastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent widgetClickForecastPendingIntent = PendingIntent.getActivity(
                context, 0, widgetClickForecastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, widgetClickForecastPendingIntent);

        // The only place a loaded widget is pushed to the screen.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Both settings are stored as strings. Only "true" (in any case) turns them on, so a missing
     * or other value gives 24-hour time and Celsius.
     */
    public void loadSettings(Context context) {
        String formatType = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);

        if (Boolean.parseBoolean(formatType)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        String temperatureUnitType = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(temperatureUnitType)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Layout shown when no addresses exist; tapping it opens SettingActivity with the widget id as
     * an extra.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        views.setTextViewText(R.id.tv_day_widget_empty, DateUtils.formatCurrentDateWithPattern(context, "EEE") +
                " " + DateUtils.formatCurrentDate(context));

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent widgetClickForecastIntent = new Intent(context, SettingActivity.class);
        widgetClickForecastIntent.setAction(String.valueOf(widgetId));
        widgetClickForecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        widgetClickForecastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent widgetClickForecastPendingIntent = PendingIntent.getActivity(
                context, 0, widgetClickForecastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, widgetClickForecastPendingIntent);
        return views;
    }

    /**
     * The broadcast targets this provider class. The action is the type plus the widget id, such
     * as "WIDGET_NEXT7", so each widget/button pair keeps its own PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces only the extras of that same pair. onReceive reads the type
     * from the extra, not from the action.
     */
    private PendingIntent buildActionIntent(Context context, int widgetId, String actionType) {
        Intent intentAction = new Intent(context, this.getClass());
        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAction.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentAction.putExtra("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", actionType);
        intentAction.setAction(actionType + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (from renderWidget) or only an address id (from a refresh
     * tap), with the other argument null.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent service = new Intent(context, WidgetTransService.class);
        service.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        service.putExtra("ADDRESS_ENTITY", address);
        service.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.start(context, service);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // A failure to start the service is logged and does not stop the base class handling.
        try {
            Intent service = new Intent(context, WidgetTransService.class);
            WidgetTransService.start(context, service);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Saved per-widget state is wiped first; then the service is stopped if it is running.
        try {
            WidgetStateHelper.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                Intent stopIntent = new Intent(context, WidgetTransService.class);
                context.stopService(stopIntent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Settings must load before drawing, because renderWidget and createEmptyViews read the
        // unit and time fields.
        loadSettings(context);
        for (int appWidgetId : appWidgetIds) {
            // An exception for one widget is swallowed, so the remaining ids still update.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, such as updates to onUpdate; the
        // code below acts only on broadcasts that carry this provider's action extra.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        String actionType = "";
        // Stays -1 when the intent carries no widget id extra.
        int widgetId = -1;
        if (extras.containsKey("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION")) {
            actionType = String.valueOf(extras.getString("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        if (!actionType.isEmpty()) {
            DebugLog.loge("[" + widgetId + "]: " + actionType);

            if (addressManager == null) {
                addressManager = new WidgetAddressManager();
            }

            if (actionType.equals("WIDGET_NEXT")) {
                addressManager.showNextAddress(context, widgetId);
            }

            if (actionType.equals("WIDGET_PREVIOUS")) {
                addressManager.showPreviousAddress(context, widgetId);
            }

            if (actionType.equals("WIDGET_REFRESH")) {
                // Uses the address id saved for this widget. Removing it from requestedAddressIds
                // lets a later draw without data request again, and startWidgetRefresh marks the
                // widget so its refresh icon animates.
                String addressId = WidgetStateHelper.getWidgetAddressId(context, widgetId);
                if (WidgetStateHelper.requestedAddressIds.contains(addressId)) {
                    WidgetStateHelper.requestedAddressIds.remove(addressId);
                }
                WidgetStateHelper.startWidgetRefresh(widgetId, addressId);
                WeatherUtils.refreshWidgetsPeriodically(context);
                startRefreshService(context, null, addressId);
            }

        }
    }
}
