/*
 * Drives a home-screen weather widget: each update loads the widget's saved address, fetches
 * stored weather for it on a background task, and fills a RemoteViews layout with current
 * conditions, a six-hour strip and click targets. If no address is saved, a placeholder layout
 * that opens settings is shown instead. onUpdate reads the unit and clock preferences into fields
 * before any binding, so the later binding code depends on them. Button taps come back through
 * onReceive as broadcasts to this class, marked by an extra. They either page addresses or start a
 * refresh through WidgetService.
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
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.service.WidgetService;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {

    /**
     * Stays "C" until refreshPreferences runs; binding checks it with equals, so any value other
     * than "C" renders Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * Only "12h" and "24h" are assigned; createEmptyViews and updated_time test for "12h", while
     * the hourly strip tests for "24h".
     */
    private String timeFormat = "12h";
    /**
     * Created lazily by updateWidget and onReceive, whichever runs first on this instance.
     */
    private WidgetAddressManager weatherSource;
    /**
     * Holds the last task this instance started, so a newer update of the same widget can cancel
     * an older one still in flight.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Binds a single widget. A null address switches to the empty layout and finishes
     * synchronously. Otherwise binding is deferred to WeatherLoadTask, and the widget is only
     * updated once onPostExecute runs.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (weatherSource == null) {
            weatherSource = new WidgetAddressManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // A null result means no address is saved for this widget, which chooses the placeholder
        // layout below.
        Address address = weatherSource.loadAddress(context,
                WidgetStateHelper.getWidgetAddressPosition(context, widgetId),
                widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);

        if (null == address) {
            views = createEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {


            // The location key is built from latitude and longitude. The same key is used for the
            // weather lookup and for the requestedAddressIds check when no data exists.
            String addressId = WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            // cancel(true) makes AsyncTask call onCancelled rather than onPostExecute, so a
            // superseded task never overwrites the views of the newer one; a task for another
            // widget runs on.
            if (loadTask != null && loadTask.widgetId == widgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, views, address, addressId);
            // The single empty string only satisfies the varargs signature; the lookup uses the
            // locationKey captured in the constructor.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Moves the weather lookup off the main thread, then binds views back on it. It carries
     * everything bindWeatherViews needs, because that call happens later in onPostExecute.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String key) {
            this.context = context;
            appWidgetManager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            locationKey = key;
        }

        /**
         * Runs on a worker thread; its return value is handed to onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeather((String[]) params);
        }

        /**
         * Runs on the main thread. The result may be null, and bindWeatherViews handles that case.
         */
        @Override
        protected void onPostExecute(Object resultObject) {
            applyWeather((WeatherEntity) resultObject);
        }

        protected WeatherEntity fetchWeather(String... locations) {
            return weatherSource.fetchWeather(context, locationKey);
        }

        protected void applyWeather(WeatherEntity weather) {
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, locationKey, weather);
        }

    }

    /**
     * Fills the views and pushes them with updateAppWidget, which is always the last step. With
     * weather present, the big temperature comes from the "currently" block when its hour matches
     * now, or else from the matching hourly entry. With no weather, it shows dashes and may
     * request a refresh. Temperatures are treated as Fahrenheit, since they are converted only
     * when the unit is "C".
     */
    private void bindWeatherViews(Context context,
                                  AppWidgetManager appWidgetManager,
                                  int widgetId,
                                  RemoteViews views,
                                  Address address,
                                  String locationKey,
                                  WeatherEntity weatherEntity) {
        // The date line is the short weekday name followed by DateUtils' current date, for example
        // "Mon " plus the formatted date.
        String date = DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        TimeZone tz = TimeZone.getDefault();
        // Device offset in milliseconds, including daylight saving. For example, a raw offset of
        // 3600000 with DST savings of 3600000 gives 7200000.
        int offset = tz.getRawOffset();
        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
            offset += tz.getDSTSavings();
        }
        DateUtils.formatNow(offset, "HH:mm");
        views.setTextViewText(R.id.tv_day_widget, date);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // Set only when no data is present and a refresh was requested, so the spinner is forced
        // on near the end.
        boolean requestRefresh = false;

        if (null != weatherEntity) {
            views.setTextViewText(R.id.hudimity, weatherEntity.getCurrently().getHumidity() + "%");
            // 0, the default, means millimetres. Any other stored value shows inches with no space
            // before the unit string.
            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipitationUnit == 0) {
                // Prints up to six decimals and drops trailing zeros, so 2.540000 becomes "2.54".
                DecimalFormat df = new DecimalFormat("#.######");
                views.setTextViewText(R.id.precipitation, String.valueOf(df.format(WeatherUtils.inchesToMm(weatherEntity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str)));
            } else {
                views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }
            int offsetTimeZone = 0;
            float offsetHours = 0;
            try {
                // The entity offset is in hours, for example "5.5" gives 5.5 * 3600000 = 19800000
                // ms. If parsing fails, the value is logged and offsetTimeZone stays 0.
                offsetHours = Float.parseFloat(weatherEntity.getOffset());
                offsetTimeZone = (int) (offsetHours * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // the device's time zone offset is always used
            if (offsetTimeZone != offset) {
                offsetTimeZone = offset;
            }
            // The updated time is formatted from getUpdatedTime; 12h output is upper-cased, so
            // "03:15 pm" becomes "03:15 PM".
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());
            }


            bindHourlyForecast(views, weatherEntity, offsetTimeZone);

            // Both keys are "yyMMddHH" strings, so they compare at the level of the hour. A
            // "currently" block from 14:05 and a current time of 14:50 on the same day match.
            String currentHourKey = DateUtils.formatNow(offsetTimeZone, "yyMMddHH");
            String currentlyHourKey = DateUtils.formatDateTime(weatherEntity.getCurrently().getTime() * 1000L, offsetTimeZone, "yyMMddHH");
            // A stale "currently" block sends the code to search the hourly list for the entry
            // covering the current hour.
            if (null == currentlyHourKey || !currentHourKey.equals(currentlyHourKey)) {
                DataHour dataHour = null;
                boolean foundNow = false;
                ArrayList<DataHour> dataHours = new ArrayList<>();
                dataHours = weatherEntity.getHourly().getData();
                // break keeps dataHour pointing at the match. Without a match it ends on the last
                // entry, so foundNow, not dataHour, decides whether to bind.
                for (int i = 0; i < dataHours.size(); i++) {
                    dataHour = dataHours.get(i);
                    if (null != dataHour) {
                        String hour = DateUtils.formatDateTime(dataHour.getTime() * 1000L, offsetTimeZone, "yyMMddHH");
                        if (currentHourKey.equals(hour)) {
                            foundNow = true;
                            break;
                        }
                    }
                }
                // When no hourly entry covers now, the summary, icon and temperature are left
                // unset on this freshly built RemoteViews, and a refresh is requested.
                if (foundNow) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The value is rounded to whole Fahrenheit before conversion and rounded
                        // again afterwards.
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "\u00B0 C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "\u00B0 F");
                    }
                    // getUpdatedTime is compared against epoch milliseconds; 1800000 ms is 30
                    // minutes.
                    long currentTime = System.currentTimeMillis();
                    // refresh data older than 30 minutes
                    if ((currentTime - weatherEntity.getUpdatedTime()) >= 1800000) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    requestRefresh(context, address, null);
                }

            } else {

                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00B0 C");
                    // Index 0 of the daily data supplies the min and max. These two views are only
                    // written in this branch, where the "currently" hour matches now.
                    DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMin()))) + "\u00B0C");
                    views.setTextViewText(R.id.max_temp, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMax()))) + "\u00B0C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00B0 F");
                    DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, "" + Math.round(dataDay.getTemperatureMin()) + "\u00B0F");
                    views.setTextViewText(R.id.max_temp, "" + Math.round(dataDay.getTemperatureMax()) + "\u00B0F");
                }
            }

            // UV index is written whenever weather exists, whichever branch supplied the
            // temperature.
            views.setTextViewText(R.id.uv_index, weatherEntity.getCurrently().getUvIndex());
        } else {

            // Addresses in requestedAddressIds get no automatic request here; a WIDGET_REFRESH tap
            // removes the block in onReceive.
            if (!WidgetStateHelper.requestedAddressIds.contains(locationKey)) {
                requestRefresh(context, address, null);
                requestRefresh = true;
            }
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getMinIconRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each action gets its own Intent action string, built in createActionIntent, so the three
        // PendingIntents stay distinct despite sharing request code 0.
        PendingIntent pendingNextIntent = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingPreviousIntent = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, widgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);

        // The next and previous buttons get click intents but are always hidden, so only the
        // refresh action is reachable from this layout.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(widgetId));

        // Shows the spinner in place of the refresh button while WidgetStateHelper marks this
        // widget as refreshing.
        if (WidgetStateHelper.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the state check, so a refresh just requested for missing data shows the
        // spinner even if the widget is not yet marked refreshing.
        if (requestRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's settings PendingIntent a separate
        // one, because FLAG_UPDATE_CURRENT with request code 0 would otherwise overwrite extras
        // across widgets.
        settingsIntent.setAction(String.valueOf(widgetId));
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK is needed to start an activity from a widget context; CLEAR_TASK with it clears
        // any existing task before SettingActivity opens.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.main_view, PendingIntent.getActivity(context, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case. A missing or other value therefore
     * gives "24h" and "C".
     */
    public void refreshPreferences(Context context) {
        boolean timeFormat12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

        if (timeFormat12H) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        boolean temperatureFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));

        if (temperatureFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds the placeholder shown when a widget has no address. It shows today's date and the
     * current device time, and a tap opens SettingActivity with EXTRA_APPWIDGET_ID, so the
     * settings screen knows which widget to set up.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews viewsEmpty = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String date = DateUtils.formatCurrentDateWithPattern(context, "EEE") + " " + DateUtils.formatCurrentDate(context);
        viewsEmpty.setTextViewText(R.id.tv_day_widget_empty, date);

        if (timeFormat.equals("12h")) {
            viewsEmpty.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            viewsEmpty.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        viewsEmpty.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return viewsEmpty;
    }

    /**
     * Targets this provider class, so taps come back to onReceive. The real action travels in the
     * WIDGET_ACTION extra, while the Intent action is action plus widget id, for example
     * "WIDGET_REFRESH7". That keeps PendingIntents apart per widget and per button.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent actionIntent = new Intent(context, this.getClass());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        actionIntent.putExtra("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", action);
        actionIntent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (from binding, key null) or a key (from the refresh tap,
     * address null). Both go to WidgetService with the WIDGET_REFRESH extra.
     */
    public void requestRefresh(Context context, Address address, String locationKey) {
        Intent intentToStart = new Intent(context, WidgetService.class);
        intentToStart.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intentToStart.putExtra("ADDRESS_ENTITY", address);
        intentToStart.putExtra("ADDRESS_ENTITY_ID", locationKey);
        WidgetService.start(context, intentToStart);
    }

    /**
     * Called when the first instance of this widget is placed; it starts WidgetService with no
     * extras.
     */
    @Override
    public void onEnabled(final Context context) {

        super.onEnabled(context);
        try {
            Intent intentToStart = new Intent(context, WidgetService.class);
            WidgetService.start(context, intentToStart);
        } catch (Exception e) {
            // Suppress any exceptions on launch of service
        }
    }

    /**
     * Called when the last instance is removed. Widget state is reset first, and the service is
     * stopped only if it is running.
     */
    @Override
    public void onDisabled(Context context) {
        try {

            WidgetStateHelper.resetWidgetState(context);

            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent intentToStop = new Intent(context, WidgetService.class);
                context.stopService(intentToStop);
            }
        } catch (Exception e) {
            // Suppress any exceptions on service stop
        }
        super.onDisabled(context);
    }

    /**
     * Preferences are read once before the loop, so every widget in this batch uses the same unit
     * and clock format. The per-widget catch lets the other widgets keep updating when one fails.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshPreferences(context);
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            try {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            } catch (Exception exception) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget broadcasts, such as onUpdate and onEnabled,
        // before the custom button handling below.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();

        String action = "";
        // Stays -1 if the broadcast carries no widget id; a present key without an int value
        // yields INVALID_APPWIDGET_ID.
        int widId = -1;

        if (extras.containsKey("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.pelranor.local.weather.report.weather.radarWIDGET_ACTION", ""));
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            widId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Only broadcasts built by createActionIntent carry the action extra; everything else
        // stops here.
        if (action.isEmpty()) {
            return;
        }

        DebugLog.loge("[" + widId + "]: " + action);

        if (weatherSource == null) {
            weatherSource = new WidgetAddressManager();
        }

        if (action.equals("WIDGET_NEXT")) {
            weatherSource.showNextAddress(context, widId);
        }

        if (action.equals("WIDGET_PREVIOUS")) {
            weatherSource.showPreviousAddress(context, widId);
        }

        // A refresh tap clears any block on the address, marks the widget as refreshing so binding
        // shows the spinner, schedules periodic widget refreshes, then asks the service to reload
        // by address key.
        if (action.equals("WIDGET_REFRESH")) {
            String addressId = WidgetStateHelper.getWidgetAddressId(context, widId);

            if (WidgetStateHelper.requestedAddressIds.contains(addressId)) {
                WidgetStateHelper.requestedAddressIds.remove(addressId);
            }
            WidgetStateHelper.startWidgetRefresh(widId, addressId);
            WeatherUtils.refreshWidgetsPeriodically(context);
            requestRefresh(context, null, addressId);
        }
    }


    /**
     * Fills six hourly slots from hourly entries 0 to 5. The list must hold at least six entries,
     * or get throws IndexOutOfBoundsException.
     */
    private void bindHourlyForecast(RemoteViews views,
                                    WeatherEntity weatherInfo,
                                    int offset) {

        // The three id arrays are index-aligned: slot i uses imgIds[i], timeIds[i] and tempIds[i]
        // for hourly entry i.
        int[] imgIds = new int[]{
                R.id.img_1,//0
                R.id.img_2,//1
                R.id.img_3,//2
                R.id.img_4,//3
                R.id.img_5,//4
                R.id.img_6 //5
        };

        int[] timeIds = new int[]{
                R.id.time_1,//0
                R.id.time_2,//1
                R.id.time_3,//2
                R.id.time_4,//3
                R.id.time_5,//4
                R.id.time_6 //5
        };

        int[] tempIds = new int[]{
                R.id.temp_1,//0
                R.id.temp_2,//1
                R.id.temp_3,//2
                R.id.temp_4,//3
                R.id.temp_5,//4
                R.id.temp_6 //5
        };

        ArrayList<DataHour> data = weatherInfo.getHourly().getData();
        for (int i = 0; i < imgIds.length; i++) {
            if (timeFormat.equals("24h")) {
                views.setTextViewText(timeIds[i], DateUtils.formatDateTime(data.get(i).getTime() * 1000L, offset, "HH:mm")
                        .toUpperCase());
            } else {
                // Dots are stripped so locale markers like "p.m." print as "PM", for example
                // "03:00p.m." becomes "03:00PM".
                views.setTextViewText(timeIds[i], DateUtils.formatDateTime(data.get(i).getTime() * 1000L, offset, "hh:mma")
                        .replaceAll("\\.", "").toUpperCase());
            }
            if (temperatureUnit.equals("C")) {
                // Unlike the main temperature, the value is converted without rounding first and
                // rounded once, so results can differ by one degree.
                views.setTextViewText(tempIds[i], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(data.get(i).getTemperature()))) + "\u00B0C");
            } else {
                views.setTextViewText(tempIds[i], String.valueOf(Math.round(data.get(i).getTemperature())) + "\u00B0F");
            }
            views.setImageViewResource(imgIds[i], WeatherUtils.getMinIconRes(data.get(i).getIcon()));
        }
    }
}
