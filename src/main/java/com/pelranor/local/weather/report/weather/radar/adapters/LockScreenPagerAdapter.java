/*
 * Runs a two-page lock screen from a Service: page 0 shows a live clock, current conditions, an
 * hourly strip and an unlock bar, and page 1 shows detailed readings with hourly and daily lists.
 * Both pages read the same WeatherEntity and the unit and time-format preferences each time they
 * are built. A minute-tick receiver and the time-format callback both route into updateClock,
 * which writes to the two clock TextViews held on the adapter. A settings dialog on page 0 starts
 * or stops the lock service and schedules or cancels the three daily alarms. Unit changes call
 * notifyDataSetChanged so both pages are rebuilt, and the owner must call unregisterTimeReceiver
 * when it is finished.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.weather.Currently;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.service.AlarmService;
import com.pelranor.local.weather.report.weather.radar.service.ServiceLockScreen;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.weather.ClickCallback;
import com.pelranor.local.weather.report.weather.radar.weather.PageChangeCallback;
import com.pelranor.local.weather.report.weather.radar.weather.ScreenStateListener;
import com.pelranor.local.weather.report.weather.radar.weather.UnlockBar;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.touch.PageTouchListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.clock.ClockTickListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.data.WeatherDataListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Pager container for the views for the lock screen.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements PageTouchListener,
        ClockTickListener, WeatherDataListener, ScreenStateListener {

    /**
     * The page count is fixed at two, and instantiateItem only builds layouts for positions 0 and
     * 1.
     */
    @Override
    public int getCount() {
        // Position 0 is the clock and unlock page and position 1 is the details page.
        return 2;
    }

    /**
     * This is the Service handed to the constructor; it inflates layouts, reads preferences,
     * registers the tick receiver and starts services.
     */
    private Context context;
    private LockScreenListener listener;
    /**
     * This may be null. bindDetailsView then leaves page 1 unfilled, and bindHomeView still wires
     * its buttons but sets no weather text.
     */
    private WeatherEntity weather;
    private PageChangeCallback unlockCallback;
    private String locationName;
    private ViewPager viewPager;
    private NotificationChecker notificationChecker;
    private ClickCallback actionListener;
    /**
     * Holds the UTC offset in milliseconds that is used for sunrise, sunset and hourly times. The
     * constructor leaves it equal to the device's current offset.
     */
    private int timeZoneOffset = 0;
    /**
     * These are set by bindHomeView and stay null until page 0 has been built, which is why
     * updateClock checks them first.
     */
    private TextView hourTextView;
    private TextView ampmTextView;
    /**
     * Used for the lock-screen flag, which is stored as a real boolean, while the other on/off
     * settings are stored as strings and read through the static helpers.
     */
    private PreferenceHelper preferences = new PreferenceHelper();

    // init LockScreenPagerAdapter
    public LockScreenPagerAdapter(Service context, WeatherEntity weatherEntity, String location,
                                  ClickCallback clickCallback, LockScreenListener listener,
                                  PageChangeCallback unlockCallback,
                                  NotificationChecker notificationChecker,
                                  ViewPager viewPager) {
        this.context = context;
        this.weather = weatherEntity;
        this.actionListener = clickCallback;
        this.listener = listener;
        this.unlockCallback = unlockCallback;
        this.locationName = location;
        // This is the adapter's only registration with these three registries, so it can start
        // receiving time-format and unit callbacks before any page exists.
        AdViewHolder.EventBusHelper.register(this);
        AdViewHolder.AnalyticsTracker.register(this);
        AdViewHolder.timeFormatUpdater.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK is broadcast once a minute, so the clock advances without polling; the
        // receiver stays registered until unregisterTimeReceiver is called.
        final IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        context.registerReceiver(timeTickReceiver, tickFilter);
        boolean adsEnabled = RadarFlags.enableAds;
        if (weatherEntity != null) {
            try {
                // The offset arrives in hours as a string, so "7" becomes 7 * 60 * 60 * 1000 =
                // 25200000 ms; a value that is not a number leaves the field at 0.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }
        }

        // Builds the device offset from the raw zone offset plus the DST savings when daylight
        // time is in effect now, e.g. 3600000 + 3600000 = 7200000 ms.
        int realTimeZoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            realTimeZoneOffset += TimeZone.getDefault().getDSTSavings();
        }// account for DST

        // Whether or not the two values differ, the field ends up holding the device offset, so
        // the parsed weather offset never survives past this point.
        if (timeZoneOffset != realTimeZoneOffset) {
            timeZoneOffset = realTimeZoneOffset;
        }


    }

    /**
     * The owner must call this when done with the adapter. A second call, or a call without a
     * prior registration, throws inside; the exception is only logged.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Each minute tick only redraws the clock text; the rest of the weather pages are left
     * unchanged.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    @Override
    public void onViewTouch(View view, int position) {
        // Asking the pager not to intercept lets the touched child keep the gesture instead of
        // having it turned into a page swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Inflates a new layout and a new LockViews for each call, so a page that is destroyed and
     * recreated gets fresh views and a fresh dialog cache.
     */
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View retval = new View(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0: // unlock
                retval = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert retval != null;
                // The unlock page is always inserted at child index 0 so it stays first in the
                // container.
                collection.addView(retval, 0);
                bindHomeView(retval, new LockViews());
                break;
            case 1: // detail weather
                retval = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert retval != null;
                // The details page goes in at index 1, which assumes page 0 is already in the
                // container.
                collection.addView(retval, position);
                bindDetailsView(retval, new LockViews());
                break;
        }

        return retval;
    }


    /**
     * Holds view references for one inflated page. Each page fills only the fields its own layout
     * provides, so the other page's fields stay null.
     */
    private class LockViews {
        UnlockBar unlockBar;
        TextView nameView;
        TextView summaryView;
        TextView humidityView;
        TextView windChillView;
        TextView sunriseView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView precipitationView;
        TextView pressureView;
        ImageView cameraIcon;
        TextView sunsetView;
        TextView temperatureMinView;
        TextView temperatureMaxView;
        TextView hourView;
        TextView ampmView;
        ImageView settingIcon;
        RecyclerView hourDetailsList;
        LinearLayout leftAdContainer;

        TextView detailsTemperatureTypeView;
        RecyclerView dayDetailsList;
        TextView addressView;
        ImageView precipTypeIcon;
        ImageView weatherIconDetails;
        TextView temperatureView;
        TextView temperatureTypeView;
        TextView detailsSummaryView;
        TextView detailsWindSpeedView;
        TextView detailsWindView;
        TextView dayView;
        ImageView rateIcon;
        ImageView shareIcon;
        RecyclerView hourWeatherList;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        /**
         * Created lazily by showLockMenu and reused on later taps on the same page's settings
         * icon.
         */
        private Dialog menuDialog;
        TextView detailsTemperatureView;
        TextView detailsMaxView;
        ImageView thumbnailView;
        TextView detailsMinView;
        TextView windSpeedView;
    }

    /**
     * Fills page 1 from the current weather and preferences. The fields are read only once, so
     * later data changes show only after the pages are rebuilt.
     */
    private void bindDetailsView(View view, final LockViews views) {
        if (weather != null) {
            // A missing key parses as false, so Celsius and 24-hour time are the defaults.
            boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.topAdContainer = view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdContainer = view.findViewById(R.id.ll_native_adview_lock_botton);
            views.detailsTemperatureView = view.findViewById(R.id.tv_temperature_lock_details);
            views.detailsTemperatureTypeView = view.findViewById(R.id.tv_type_temperature_details);
            views.detailsMaxView = view.findViewById(R.id.tv_temperature_max_lock_details);
            views.detailsMinView = view.findViewById(R.id.tv_temperature_min_lock_details);
            views.detailsWindView = view.findViewById(R.id.tv_wind_details);
            views.detailsWindSpeedView = view.findViewById(R.id.tv_wind_speed_details);
            views.detailsSummaryView = view.findViewById(R.id.tv_summary_details);
            views.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayDetailsList = view.findViewById(R.id.rv_day_lock_details);
            views.hourDetailsList = view.findViewById(R.id.rv_hour_lock_details);
            views.nameView = view.findViewById(R.id.tv_name_lock);
            views.humidityView = view.findViewById(R.id.tvHumidityLock);
            views.precipitationView = view.findViewById(R.id.tvPrecipitationLock);
            views.windChillView = view.findViewById(R.id.tvWindChillLock);
            views.sunriseView = view.findViewById(R.id.tvSunriseLock);
            views.dewPointView = view.findViewById(R.id.tvDewPointLock);
            views.cloudCoverView = view.findViewById(R.id.tvCloudCoverLock);
            views.pressureView = view.findViewById(R.id.tvPressureLock);
            views.sunsetView = view.findViewById(R.id.tvSunsetLock);
            views.weatherIconDetails = view.findViewById(R.id.iv_weather_details_lock);
            views.shareIcon = view.findViewById(R.id.iv_share_details_lock);
            views.rateIcon = view.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dataDayArrayList = weather.getDaily().getData();
            ArrayList<DataHour> hours = weather.getHourly().getData();
            // At least one daily entry is required. An empty list throws here, and unlike
            // bindHomeView this method does not catch it, so the exception escapes
            // instantiateItem.
            DataDay today = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();
            views.nameView.setText(locationName);
            views.nameView.setSelected(true);
            views.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                }
            });
            views.rateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                }
            });
            // Cloud cover and humidity arrive as fractions, so 0.47 is shown as "47 %".
            views.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100.0) + " %");
            views.precipTypeIcon.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
            views.weatherIconDetails.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
            views.humidityView.setText(Math.round(currently.getHumidity() * 100.0) + " %");
            // The pressure value is treated as hPa: 0 converts to mmHg, 1 (the default) shows it
            // rounded as hPa, 2 converts to atm, and any other value shows the same rounded number
            // labelled mbar.
            int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureUnit == 0) {
                views.pressureView.setText(WeatherUtils.formatMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else if (pressureUnit == 1) {
                views.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            } else if (pressureUnit == 2) {
                views.pressureView.setText(WeatherUtils.formatAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
            } else {
                views.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
            }
            // The data is in Fahrenheit, so the value is converted only for Celsius, e.g. 50
            // becomes 10.
            views.dewPointView.setText(Math.round(fahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            views.detailsSummaryView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.detailsWindView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            if (!is12h) {
                // The sun times are epoch seconds, so they are multiplied by 1000 to get
                // milliseconds and then shifted by timeZoneOffset before formatting.
                views.sunriseView.setText(DateUtils.formatDateTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
                views.sunsetView.setText(DateUtils.formatDateTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
            } else {
                views.sunriseView.setText(DateUtils.formatDateTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
                views.sunsetView.setText(DateUtils.formatDateTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
            }
            // The wind speed is treated as miles per hour: 0 (the default) converts to km, 1 keeps
            // miles, and any other value converts to metres per second.
            int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (windSpeedUnit == 0) {
                views.detailsWindSpeedView.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (windSpeedUnit == 1) {
                views.detailsWindSpeedView.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            } else {
                views.detailsWindSpeedView.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }
            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipitationUnit == 0) {
                // The intensity is treated as inches; mm is shown with up to six decimals and no
                // trailing zeros, so 0.01 in becomes 0.254 mm.
                DecimalFormat df = new DecimalFormat("#.######");
                views.precipitationView.setText(df.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                // The inch branch always prints four decimals, e.g. "0.0100", with no space before
                // the unit string.
                views.precipitationView.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }
            if (fahrenheit) {
                views.windChillView.setText(Math.round(currently.getApparentTemperature()) + "");
                views.detailsTemperatureTypeView.setText("f");
                views.detailsTemperatureView.setText(Math.round(currently.getTemperature()) + "");
                views.detailsMinView.setText(Math.round(today.getTemperatureMin()) + "");
                views.detailsMaxView.setText(Math.round(today.getTemperatureMax()) + "");
            } else {
                views.windChillView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.detailsTemperatureTypeView.setText("c");
                // Celsius values from 1 to 9 get a leading zero, so 41 F becomes "05". Zero and
                // negative values are printed as they are. The non-short-circuit & evaluates both
                // sides.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                        Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.detailsTemperatureView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    views.detailsTemperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                views.detailsMinView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                views.detailsMaxView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            }
            // The hourly list gets the numeric millisecond offset, while the daily list below gets
            // the timezone name from the data.
            HourViewAdapter hourAdapter = new HourViewAdapter(context, hours, timeZoneOffset, fahrenheit, is12h, null, this);
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourDetailsList.setLayoutManager(llm);
            views.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
            views.hourDetailsList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();
            // The daily list is vertical and nested inside the page, so nested scrolling is turned
            // on for it.
            DayListAdapter dayAdapter = new DayListAdapter(context, dataDayArrayList, timezone, fahrenheit, null, null);
            LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayDetailsList.setLayoutManager(lm);
            views.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
            views.dayDetailsList.setNestedScrollingEnabled(true);
            // The 600 minimum height is in pixels and is only applied on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                views.dayDetailsList.setMinimumHeight(600);
            }
            views.dayDetailsList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Fills page 0. Any exception ends binding silently, so the views after the failing step keep
     * their layout defaults.
     */
    private void bindHomeView(View view, final LockViews views) {
        try {
            boolean fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.leftAdContainer = view.findViewById(R.id.ll_native_lock_left);
            views.summaryView = view.findViewById(R.id.tv_summary_lock);
            views.temperatureTypeView = view.findViewById(R.id.tv_type_temperate_lock);
            views.hourView = view.findViewById(R.id.tv_time_hour_lock);
            views.ampmView = view.findViewById(R.id.tv_type_time_lock_home);
            views.dayView = view.findViewById(R.id.tv_time_day_lock);
            views.temperatureView = view.findViewById(R.id.tv_temperature_lock);
            views.temperatureMaxView = view.findViewById(R.id.tv_temperature_max_lock);
            views.temperatureMinView = view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedView = view.findViewById(R.id.tv_wind_speed);
            views.thumbnailView = view.findViewById(R.id.iv_thumbnail_weather);
            views.hourWeatherList = view.findViewById(R.id.rv_hour_weather);
            views.settingIcon = view.findViewById(R.id.iv_setting_lock);
            views.cameraIcon = view.findViewById(R.id.iv_camera_lock);
            views.addressView = view.findViewById(R.id.tv_address_lock);
            views.unlockBar = view.findViewById(R.id.iv_unlock);
            // The clock views are kept on the adapter so updateClock can reach them from the tick
            // receiver. If page 0 is created again, the newest views replace the old ones.
            hourTextView = views.hourView;
            ampmTextView = views.ampmView;
            // Resets the unlock bar, since a recreated page may reuse state from an earlier
            // unlock.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockCallback != null) {
                        unlockCallback.onUnlocked();
                    }

                }
            });
            // The touch is reported to the unlock callback, and returning false still lets the
            // unlock bar handle the gesture itself.
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    unlockCallback.onUnlockTouch();
                    return false;
                }
            });
            // The click is reported first, then the menu opens with this page's LockViews so the
            // dialog is cached on the page.
            views.settingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                    showLockMenu(views, view);

                }
            });
            views.cameraIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionListener.onViewClick(view, true);
                }
            });

            // The button listeners above are wired even when there is no weather; only the
            // data-dependent text is skipped.
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay today = weather.getDaily().getData().get(0);
                views.unlockBar.setContentDescription("Gif");
                views.addressView.setText(locationName);
                views.dayView.setText(DateUtils.formatCurrentDate(context));
                views.summaryView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailView.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
                // The clock fields were assigned above, so this first draw shows the time at once
                // instead of waiting up to a minute for the next tick.
                updateClock();

                int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedUnit == 0) {
                    // Unlike the details page, the km branch adds no space before the unit, and
                    // the miles branch uses a literal " mi/h" instead of a string resource.
                    views.windSpeedView.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (windSpeedUnit == 1) {
                    views.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    views.windSpeedView.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                }
                if (fahrenheit) {
                    views.temperatureView.setText(Math.round(currently.getTemperature()) + "");
                    // The view named for the minimum gets the max label and today's maximum, and
                    // the next line puts the min label and minimum into the view named for the
                    // maximum.
                    views.temperatureMinView.setText(context.getString(R.string.max_temperature) + Math.round(today.getTemperatureMax()));
                    views.temperatureMaxView.setText(context.getString(R.string.min_temperature) + Math.round(today.getTemperatureMin()));
                    views.temperatureTypeView.setText("f");
                } else {
                    views.temperatureTypeView.setText("c");
                    // This uses the same leading-zero rule as the details page: only 1 to 9 °C are
                    // padded, e.g. 45 F becomes 7 and is shown as "07".
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                            Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        views.temperatureView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        views.temperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    views.temperatureMinView.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                    views.temperatureMaxView.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                }


                // This strip repeats the hourly adapter setup of the details page, using the same
                // offset and unit flags.
                ArrayList<DataHour> hours = weather.getHourly().getData();
                HourViewAdapter hourAdapter = new HourViewAdapter(context, hours, timeZoneOffset, fahrenheit, is12h, null, this);
                LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.hourWeatherList.setLayoutManager(llm);
                views.hourWeatherList.setItemAnimator(new DefaultItemAnimator());
                views.hourWeatherList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            // binding errors are ignored
        }
    }

    /**
     * Opens the settings dialog for one page. The dialog is built only on the first call, but its
     * toggle states and listeners are set again each time it is shown.
     */
    private void showLockMenu(final LockViews views, View view) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_rename, null);
            views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system-alert window type is set because the dialog's context is a Service, not an
            // Activity.
            views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(dialogView);
            views.menuDialog.setCancelable(true);
            // xet size dialog
            WeatherUtils.setViewSizePercent(context, dialogView, 90, -1);
        }
        // These views are looked up through the dialog, so the dialog must already have its
        // content view set, which the block above ensures.
        final ToggleButton toggleLock = views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton  toggleNotifi= views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView tvDone = views.menuDialog.findViewById(R.id.tvDoneLock);
        // The notification flag is stored as a string, so a missing value shows the toggle as off.
        toggleNotifi.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        toggleLock.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // Turning off clicking when system notifications are disabled keeps the toggle from being
        // switched by taps; the listener below also checks this again.
        if (notificationChecker.isNotificationEnabled()) {
            toggleNotifi.setClickable(true);
        } else {
            toggleNotifi.setClickable(false);
        }
        // The service is started or stopped first, and only then is the flag saved.
        toggleLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }

            }
        });
        // When notifications are disabled at the moment of the change, only a toast is shown: no
        // alarms are set and the preference is not updated.
        toggleNotifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Done reports the click with false, closes the dialog and then broadcasts the unlock
        // action.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onViewClick(view, false);
                views.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        views.menuDialog.show();
    }


    /**
     * Each start and stop builds an explicit intent to ServiceLockScreen.
     */
    private void startLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.startService(intent);
    }

    private void stopLockService() {
        Intent intent = new Intent(context, ServiceLockScreen.class);
        context.stopService(intent);
    }

    /**
     * This broadcast uses a custom action string, so only receivers registered for that exact
     * action get it.
     */
    private void sendUnlockBroadcast() {
        Intent i = new Intent("com.pelranor.local.weather.report.weather.radar.unlock");
        context.sendBroadcast(i);
    }

    /**
     * This interface has no methods; it is only used to type the listener passed to the
     * constructor.
     */
    public interface LockScreenListener {
    }

    /**
     * Removing either page unregisters the adapter from all three registries, which were joined
     * only once in the constructor, so callbacks stop after the first page is destroyed.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        AdViewHolder.EventBusHelper.unregister(this);
        AdViewHolder.AnalyticsTracker.unregister(this);
        AdViewHolder.timeFormatUpdater.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // The page object returned by instantiateItem is the view itself, so identity comparison
        // is enough.
        return v == o;
    }

    // set alarm every 24 hour
    private void scheduleDailyAlarms() {
        // n is 0 to 4 and n2 is 0 to 59, so all three alarms share one random time near the top of
        // the hour, e.g. n=2 and n2=30 gives 05:57:30, 11:57:30 and 17:57:30.
        int n = new Random().nextInt(5);
        int n2 = new Random().nextInt(60);
        int mins = 59 - n;
        // Request codes 111, 112 and 113 must match those in cancelDailyAlarms, or those alarms
        // cannot be cancelled.
        setDailyAlarm(111, 5, mins, n2);
        setDailyAlarm(112, 11, mins, n2);
        setDailyAlarm(113, 17, mins, n2);
    }

    /**
     * Schedules one repeating alarm that starts AlarmService with the target hour as an extra.
     */
    private void setDailyAlarm(int requestID, int hour, int minute, int seconds) {

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any pending intent already held under this request code, so
        // scheduling again updates it and does not add a duplicate.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The calendar keeps today's date, so a time that has already passed today is handed to
        // AlarmManager unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);

        // This repeats every 24 hours and wakes the device, since RTC_WAKEUP uses wall-clock time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /*
    Remove alarms
     */
    private void cancelDailyAlarms() {
        // No HOUR_OF_DAY extra is needed here because pending intent matching ignores extras; the
        // request code alone picks which of the three alarms is cancelled.
        Intent intent = new Intent(context, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * A time-format change reuses the clock refresh, so the new format shows at once.
     */
    @Override
    public void onTimeFormatChanged() {
        updateClock();
    }

    @Override
    public void updateClock() {
        // update time setting
        if (hourTextView != null && ampmTextView != null) {
            // The format flag is read again on each call, so a preference change shows on the next
            // tick even without a callback.
            try {
                boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
                if (!is12h) {// is24
                    // In 24-hour mode the clock shows "14:05" and the AM/PM view is cleared.
                    String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    hourTextView.setText(hour);
                    ampmTextView.setText("");
                } else {//is12h
                    String time;
                    String type;
                    // In 12-hour mode the clock shows e.g. "02:05" and the marker view "PM". The
                    // clock uses the device time and ignores timeZoneOffset.
                    time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    type = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourTextView.setText(time);
                    ampmTextView.setText(type);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Together with POSITION_NONE, this destroys and reinflates both pages, so they re-read the
     * unit preferences.
     */
    @Override
    public void onTemperatureUnitChanged() {
        notifyDataSetChanged();
    }

    /**
     * Distance unit changes take the same full rebuild path as temperature changes.
     */
    @Override
    public void onDistanceUnitChanged() {
        onTemperatureUnitChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on notifyDataSetChanged, so a changed unit shows at once.
        return POSITION_NONE;
    }

    /**
     * Screen on and off events are accepted but change nothing.
     */
    @Override
    public void onScreenOff() {

    }

    @Override
    public void onScreenOn() {

    }
}
