/*
 * Onboarding and unit-settings screen for the weather app. It lets the user pick units for
 * temperature, time, precipitation, wind speed and pressure, and set the lock-screen and
 * notification toggles. Every choice is held in an in-memory Settings object. Only the Done button
 * writes that object to preferences, schedules or cancels the daily and recurring notification
 * alarms, and opens MainActivity. On a normal launch, once KEY_REMEMBER has been stored as "true",
 * onCreate forwards straight to MainActivity and builds no UI. The "key_resetting_unit" extra
 * skips that forward and shows a reduced screen for changing units only.
 */
package com.pelranor.local.weather.report.weather.radar.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vendor.sdk.SdkInitializer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.LockScreenPermission;
import com.pelranor.local.weather.report.weather.radar.util.ScreenUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.LocationNetwork;
import com.pelranor.local.weather.report.weather.radar.models.Settings;
import com.pelranor.local.weather.report.weather.radar.network.CurrentLocationDetector;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.service.AlarmService;
import com.pelranor.local.weather.report.weather.radar.service.NotificationService;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;

import java.util.Calendar;
import java.util.Random;

/**
 * Also acts as the click listener for every unit tooltip, so it can clear the field of a tooltip
 * the user taps.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Pending choices. Views and listeners change only this object, and nothing reaches
     * preferences until Done is pressed.
     */
    private Settings settings = new Settings();
    /**
     * True when opened with the "key_resetting_unit" extra. It stops the remembered-user redirect
     * and hides the lock-screen, notification and status-bar sections.
     */
    private boolean isResetting = false;
    ToggleButton ongoingNotificationToggle;
    ToggleButton dailyNotificationToggle;
    private LinearLayout tempSettingLayout;
    private LinearLayout timeSettingLayout;
    private LinearLayout precipitationSettingLayout;
    private LinearLayout windSpeedSettingLayout;
    private LinearLayout pressureSettingLayout;
    private TextView tempText, timeText, precipitationText, windSpeedText, pressureText;
    private LinearLayout statusBarOverlay;
    private LinearLayout mainView;
    private ScrollView settingScroll;
    private Toolbar toolbar;

    /**
     * Each tooltip field is non-null exactly while its dropdown is on screen. Every open path
     * first calls dismissAllDropdowns, so at most one is ever open.
     */
    private ToolTipView tempTooltip;
    private ToolTipView timeTooltip;
    private ToolTipView precipitationTooltip;
    private ToolTipView windSpeedTooltip;
    private ToolTipView pressureTooltip;
    private ToolTipRelativeLayout popupParent;
    private NotificationChecker notificationChecker;
    private ToggleButton lockScreenToggle;

    /**
     * Instance used for the boolean getters and setters; the string, int and object helpers are
     * called statically.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Failures of the vendor SDK setup are printed and ignored, so the screen still opens.
            SdkInitializer.init(this);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        setContentView(R.layout.activity_setting);

        try {
            // With no extras at all, getExtras() returns null and the call throws. The empty catch
            // then leaves isResetting false, which means a normal launch.
            isResetting = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {

        }


        // Short-circuit order matters: in reset mode openMainIfRemembered is never called, so
        // there is no redirect and no widget refresh. When it is called and returns true, the
        // activity has already finished and the whole UI setup is skipped.
        if (isResetting || !openMainIfRemembered()) {
            notificationChecker = new NotificationChecker(getContextSelf());

            TextView done = findViewById(R.id.tvDone);

            lockScreenToggle = findViewById(R.id.tgLock_settings);

            tempSettingLayout = findViewById(R.id.layout_temp_setting);
            timeSettingLayout = findViewById(R.id.layout_time_setting);
            precipitationSettingLayout = findViewById(R.id.layout_precipitation_setting_setting);
            windSpeedSettingLayout = findViewById(R.id.layout_wind_speed_setting_setting);
            pressureSettingLayout = findViewById(R.id.layout_pressure_setting);
            dailyNotificationToggle = findViewById(R.id.tgNotifi_settings);
            ongoingNotificationToggle = findViewById(R.id.tg_notifi_second_settings);
            tempText = findViewById(R.id.txt_temp_setting);
            timeText = findViewById(R.id.txt_time_setting);
            precipitationText = findViewById(R.id.txt_precipitation_setting);
            windSpeedText = findViewById(R.id.txt_wind_speed_setting);
            pressureText = findViewById(R.id.txt_pressure_setting);

            settingScroll = findViewById(R.id.setting_scroll);
            toolbar = findViewById(R.id.toolbar);

            mainView = findViewById(R.id.main_view);
            statusBarOverlay = findViewById(R.id.status_bar_overlay);

            // Registered before loadSavedSettings, so restoring a checked state also runs these
            // listeners. CompoundButton fires them only when the state actually changes.
            lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                    // Turning the switch on without overlay permission starts the permission
                    // request. The result comes back through onActivityResult, which may switch
                    // the toggle off again.
                    if (isChecked && !WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                        WeatherUtils.requestOverlayPermission(SettingActivity.this);
                    }
                    settings.isLockScreen = isChecked;
                }
            });

            dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                    dismissAllDropdowns();
                    settings.isDailyNotification = isChecked;
                }
            });

            ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                    dismissAllDropdowns();
                    settings.isOngoingNotification = isChecked;
                }
            });

            // When notifications are disabled, the two notification toggles are made unclickable.
            // They still show the saved state that loadSavedSettings sets.
            if (notificationChecker.isNotificationEnabled()) {
                dailyNotificationToggle.setClickable(true);
                ongoingNotificationToggle.setClickable(true);
            } else {
                dailyNotificationToggle.setClickable(false);
                ongoingNotificationToggle.setClickable(false);
            }

            assert done != null;
            done.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // MainActivity is started before the preferences are written. All writes below
                    // happen synchronously inside this same click handler.
                    Intent intent = new Intent(getContextSelf(), MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContextSelf());
                    // Storing "true" here is what makes later normal launches skip this screen
                    // through openMainIfRemembered.
                    PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getCurrentActivity());
                    // The whole Settings object is stored under KEY_SETTINGS, and each field is
                    // also written under its own key below. The separate keys are the ones
                    // loadSavedSettings reads back.
                    PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContextSelf());

                    // The booleans are written as the strings "true" or "false". loadSavedSettings
                    // reads them back with Boolean.parseBoolean.
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getCurrentActivity());
                    PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getCurrentActivity());
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getCurrentActivity());
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContextSelf());
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContextSelf());
                    preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContextSelf());
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContextSelf());

                    // Unit codes: precipitation 0 = mm and 1 = inch; wind 0 = km, 1 = mi and 2 =
                    // m/s; pressure 0 = mmHg, 1 = hPa, 2 = atm and 3 = mbar.
                    PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                    PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                    PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                    // Alarms are only touched when notifications are enabled. Otherwise any
                    // existing alarms are left as they are and the user gets a toast.
                    if (notificationChecker.isNotificationEnabled()) {
                        if (settings.isDailyNotification) {
                            scheduleDailyNotifications();
                        } else {
                            cancelDailyNotifications();
                        }
                    } else {
                        Toast.makeText(getContextSelf(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }

                    // perform ongoing notification
                    if (notificationChecker.isNotificationEnabled()) {
                        // The recurring alarm is scheduled or cancelled the same way, so with
                        // notifications disabled the user can get a second identical toast.
                        if (settings.isOngoingNotification) {
                            scheduleHourlyAlarm();
                        } else {
                            cancelHourlyAlarm();
                        }
                    } else {
                        Toast.makeText(getContextSelf(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }


                    // These three AdViewHolder hooks are called only after every preference write
                    // above has finished.
                    AdViewHolder.AnalyticsTracker.onSettingsChanged();
                    AdViewHolder.EventBusHelper.onSettingsChanged();
                    AdViewHolder.TimeFormatUpdater.onSettingsChanged();

                    // The activity finishes itself, leaving MainActivity, started at the top of
                    // this handler, on screen.
                    finish();

                    overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

                }
            });

            // Container that every unit tooltip is attached to. It is made visible here so
            // showToolTipForView can draw into it.
            popupParent = findViewById(R.id.popup_parrent);
            popupParent.setVisibility(View.VISIBLE);

            // Each unit row acts as a toggle: tapping it with its tooltip closed closes any other
            // tooltip and opens this one, and tapping it again removes it and clears the field.
            tempSettingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (tempTooltip == null) {
                        dismissAllDropdowns();
                        showTemperatureDropdown();
                    } else {
                        tempTooltip.remove();
                        tempTooltip = null;
                    }
                }
            });

            timeSettingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (timeTooltip == null) {
                        dismissAllDropdowns();
                        showTimeDropdown();
                    } else {
                        timeTooltip.remove();
                        timeTooltip = null;
                    }
                }
            });

            precipitationSettingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (precipitationTooltip == null) {
                        dismissAllDropdowns();
                        showPrecipitationDropdown();
                    } else {
                        precipitationTooltip.remove();
                        precipitationTooltip = null;
                    }
                }
            });

            windSpeedSettingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (windSpeedTooltip == null) {
                        dismissAllDropdowns();
                        showWindSpeedDropdown();
                    } else {
                        windSpeedTooltip.remove();
                        windSpeedTooltip = null;
                    }
                }
            });

            pressureSettingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (pressureTooltip == null) {
                        dismissAllDropdowns();
                        showPressureDropdown();
                    } else {
                        pressureTooltip.remove();
                        pressureTooltip = null;
                    }
                }
            });

            // Tapping the background or scrolling closes any open dropdown, because the tooltips
            // are anchored to views that move with the scroll.
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dismissAllDropdowns();
                }
            });

            settingScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    dismissAllDropdowns();
                }
            });

            // Runs last, after all listeners are set, so the restored toggle states also go
            // through their listeners.
            loadSavedSettings();
        }
    }

    /**
     * Returns true when setup was already completed and MainActivity has been launched in place of
     * this screen. It returns false when this screen should be shown.
     */
    private boolean openMainIfRemembered() {
        // Boolean.parseBoolean returns false for a missing (null) value, so a first launch counts
        // as not remembered.
        boolean remembered = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remembered) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A widget location passed in the launch extras is forwarded, and KEY_HAS_WIDGET is
            // added so MainActivity receives both.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(
                    "KEY_LOCATION_WIDGET")) {

                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras()
                        .getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        } else {
            // Periodic widget refresh is started only on the first-setup path. Returning users go
            // straight to MainActivity without it.
            WeatherUtils.refreshWidgetsPeriodically(getContextSelf());
        }
        return remembered;
    }

    /**
     * Handles the IP-based location lookup. Only responses of type CURRENT_LOCATION_IP that
     * contain "country_code" are parsed into LocationNetwork, and any parse exception is
     * swallowed.
     */
    @Override
    public void onSuccess(RequestType requestType, String data, String error) {
        super.onSuccess(requestType, data, error);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (data.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject locationJson = gson.fromJson(data, JsonObject.class);
                    String countryCode = ((LocationNetwork) gson.fromJson(locationJson, new TypeToken<LocationNetwork>() {
                    }.getType())).country_code;
                } catch (Exception e) {

                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new location detector is created and run each time the activity comes to the
        // foreground, with this activity as its callback.
        new CurrentLocationDetector(this).detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts a service alarm at the current time that then repeats at
     * AlarmManager.INTERVAL_HALF_HOUR. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
     * request code 0.
     */
    private void scheduleHourlyAlarm() {

        Intent notificationIntent = new Intent(getContextSelf(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContextSelf().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getContextSelf(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    /**
     * Builds the same service intent with request code 0 as scheduleHourlyAlarm, so
     * AlarmManager.cancel matches and removes that alarm.
     */
    private void cancelHourlyAlarm() {
        Intent notificationIntent = new Intent(getContextSelf(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContextSelf().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getContextSelf(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Schedules three daily AlarmService alarms, at hours 5, 11 and 17, all sharing one random
     * minute and second. nextInt(5) gives 0 to 4, so the minute is 55 to 59. Example: random 2 and
     * seconds 30 give 05:57:30, 11:57:30 and 17:57:30.
     */
    private void scheduleDailyNotifications() {
        int random = new Random().nextInt(5);
        int seconds = new Random().nextInt(60);
        int minutes = 59 - random;
        scheduleAlarm(111, 5, minutes, seconds);
        scheduleAlarm(112, 11, minutes, seconds);
        scheduleAlarm(113, 17, minutes, seconds);
    }

    /**
     * The pendingID keeps the three daily alarms apart. cancelDailyNotifications must use the same
     * IDs, 111 to 113, to remove them.
     */
    private void scheduleAlarm(int pendingID, int hour, int minute, int second) {
        Intent notificationIntent = new Intent(getContextSelf(), AlarmService.class);
        notificationIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, pendingID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The calendar keeps today's date and only sets the hour, minute and second. The first
        // trigger is therefore today at that time, even if that time has already passed.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancels the three daily alarms by rebuilding PendingIntents with the same AlarmService
     * intent and request codes 111, 112 and 113 used in scheduleDailyNotifications.
     */
    private void cancelDailyNotifications() {
        Intent notificationIntent = new Intent(SettingActivity.this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContextSelf().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(SettingActivity.this, 111, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(SettingActivity.this, 112, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(SettingActivity.this, 113, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1102, if overlay drawing is still not allowed, the lock-screen toggle is
        // unchecked. Its listener then also sets settings.isLockScreen to false.
        if (requestCode == LockScreenPermission.REQUEST_OVERLAY) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the base class handling, then finishes with the same slide animation as the Done and
     * back paths.
     */
    @Override
    protected synchronized void finishSafely() {
        super.finishSafely();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Sets to null the field of whichever tooltip reported the click, so that field reads as
     * closed again and the next row tap opens a fresh tooltip.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTipView) {
        if (tempTooltip == toolTipView) {
            tempTooltip = null;
        } else if (timeTooltip == toolTipView) {
            timeTooltip = null;
        } else if (precipitationTooltip == toolTipView) {
            precipitationTooltip = null;
        } else if (windSpeedTooltip == toolTipView) {
            windSpeedTooltip = null;
        } else if (pressureTooltip == toolTipView) {
            pressureTooltip = null;
        }
    }

    /**
     * Builds a vertical list of the unit choices and anchors it to the row's dropdown icon. Each
     * choice copies its label into the row text, sets the matching Settings field and closes the
     * tooltip. The time, precipitation, wind and pressure dropdowns below follow the same pattern.
     */
    private void showTemperatureDropdown() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        final TextView tv_c = new TextView(this);
        tv_c.setText(getString(R.string.C));
        tv_c.setTextColor(Color.parseColor("#E91E63"));
        tv_c.setPadding(50, 10, 50, 10);
        linear.addView(tv_c);

        tv_c.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tempText.setText(tv_c.getText());
                settings.isTemperatureF = false;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        final TextView tv_f = new TextView(this);
        tv_f.setText(getString(R.string.F));
        tv_f.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_f);
        tv_f.setPadding(50, 10, 50, 10);

        tv_f.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                tempText.setText(tv_f.getText());
                settings.isTemperatureF = true;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        // The tooltip is created only after the option views and their listeners are in place, and
        // it is stored in the field right away so the row toggle and dismissAllDropdowns can find
        // it.
        ToolTip builder = new ToolTip().withContentView(linear);

        tempTooltip = popupParent.showToolTipForView(builder, findViewById(R.id.img_temp_dropdown));
        tempTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * 12-hour sets settings.isTimeFormat12 to true and 24-hour sets it to false.
     */
    private void showTimeDropdown() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        final TextView tv_12 = new TextView(this);
        tv_12.setText(getString(R.string.TwelveHour));
        tv_12.setTextColor(Color.parseColor("#E91E63"));
        tv_12.setPadding(50, 10, 50, 10);
        linear.addView(tv_12);

        tv_12.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                timeText.setText(tv_12.getText());
                settings.isTimeFormat12 = true;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        final TextView tv_24 = new TextView(this);
        tv_24.setText(getString(R.string.TwentyFourHour));
        tv_24.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_24);
        tv_24.setPadding(50, 10, 50, 10);

        tv_24.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                timeText.setText(tv_24.getText());
                settings.isTimeFormat12 = false;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip().withContentView(linear);

        timeTooltip = popupParent.showToolTipForView(builder, findViewById(R.id.img_time_dropdown));
        timeTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Precipitation choices map to codes 0 (mm) and 1 (inch).
     */
    private void showPrecipitationDropdown() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        final TextView tv_mm = new TextView(this);
        tv_mm.setText(getString(R.string.mm_str));
        tv_mm.setTextColor(Color.parseColor("#E91E63"));
        tv_mm.setPadding(50, 10, 50, 10);
        linear.addView(tv_mm);

        tv_mm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                precipitationText.setText(tv_mm.getText());
                // This code is what gets saved under key_precipitation_unit on Done.
                settings.precipitationUnit = 0;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        final TextView tv_inch = new TextView(this);
        tv_inch.setText(getString(R.string.inch_str));
        tv_inch.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_inch);
        tv_inch.setPadding(50, 10, 50, 10);

        tv_inch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                precipitationText.setText(tv_inch.getText());
                settings.precipitationUnit = 1;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip().withContentView(linear);

        precipitationTooltip = popupParent.showToolTipForView(builder, findViewById(R.id.img_precipitation_dropdown));
        precipitationTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Wind-speed choices map to codes 0 (km), 1 (mi) and 2 (m/s), in the order they are added.
     */
    private void showWindSpeedDropdown() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        final TextView tv_km = new TextView(this);
        tv_km.setText(getString(R.string.distance_km));
        tv_km.setTextColor(Color.parseColor("#E91E63"));
        tv_km.setPadding(50, 10, 50, 10);
        linear.addView(tv_km);

        tv_km.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                windSpeedText.setText(tv_km.getText());
                settings.windSpeedUnit = 0;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView tv_mi = new TextView(this);
        tv_mi.setText(getString(R.string.distance_mi));
        tv_mi.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_mi);
        tv_mi.setPadding(50, 10, 50, 10);

        tv_mi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                windSpeedText.setText(tv_mi.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView tv_m = new TextView(this);
        tv_m.setText(getString(R.string.distance_mpers));
        tv_m.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_m);
        tv_m.setPadding(50, 10, 50, 10);

        tv_m.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                windSpeedText.setText(tv_m.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip().withContentView(linear);

        windSpeedTooltip = popupParent.showToolTipForView(builder, findViewById(R.id.img_wind_speed_dropdown));
        windSpeedTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Pressure choices map to codes 0 (mmHg), 1 (hPa), 2 (atm) and 3 (mbar), in the order they are
     * added.
     */
    private void showPressureDropdown() {
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);

        final TextView tv_mmHg = new TextView(this);
        tv_mmHg.setText(getString(R.string.mmhg_str));
        tv_mmHg.setTextColor(Color.parseColor("#E91E63"));
        tv_mmHg.setPadding(50, 10, 50, 10);
        linear.addView(tv_mmHg);

        tv_mmHg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pressureText.setText(tv_mmHg.getText());
                settings.pressureUnit = 0;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView tv_hpa = new TextView(this);
        tv_hpa.setText(getString(R.string.hpa_str));
        tv_hpa.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_hpa);
        tv_hpa.setPadding(50, 10, 50, 10);

        tv_hpa.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pressureText.setText(tv_hpa.getText());
                settings.pressureUnit = 1;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView tv_atm = new TextView(this);
        tv_atm.setText(getString(R.string.atm_str));
        tv_atm.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_atm);
        tv_atm.setPadding(50, 10, 50, 10);

        tv_atm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pressureText.setText(tv_atm.getText());
                settings.pressureUnit = 2;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView tv_mbar = new TextView(this);
        tv_mbar.setText(getString(R.string.mbar_str));
        tv_mbar.setTextColor(Color.parseColor("#E91E63"));
        linear.addView(tv_mbar);
        tv_mbar.setPadding(50, 10, 50, 10);

        tv_mbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                pressureText.setText(tv_mbar.getText());
                settings.pressureUnit = 3;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        ToolTip builder = new ToolTip().withContentView(linear);

        pressureTooltip = popupParent.showToolTipForView(builder, findViewById(R.id.img_pressure_dropdown));
        pressureTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Removes every open tooltip and clears its field. It is safe to call when none are open
     * because each field is checked for null first.
     */
    private void dismissAllDropdowns() {
        if (tempTooltip != null) {
            tempTooltip.remove();
            tempTooltip = null;
        }
        if (timeTooltip != null) {
            timeTooltip.remove();
            timeTooltip = null;
        }
        if (precipitationTooltip != null) {
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }
        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }
        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * Copies the stored preferences into both the on-screen labels and the settings object, so
     * pressing Done without changes writes the same values back.
     */
    private void loadSavedSettings() {
        // A missing value parses as false, so first-time users see Celsius and 24-hour time.
        Boolean isF = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        tempText.setText(isF ? getString(R.string.F) : getString(R.string.C));
        settings.isTemperatureF = isF;

        Boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        timeText.setText(is12H ? getString(R.string.TwelveHour) : getString(R.string.TwentyFourHour));
        settings.isTimeFormat12 = is12H;

        // Defaults are 0 (mm) for precipitation and 0 (km) for wind. Any stored non-zero
        // precipitation code is shown as inch.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        precipitationText.setText(precipitationUnit == 0 ? getString(R.string.mm_str) : getString(R.string.inch_str));
        settings.precipitationUnit = precipitationUnit;

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        // Any wind code other than 1 or 2 is displayed as km, but the raw stored code is still
        // copied into settings.
        String speedUnit = windSpeedUnit == 1 ? getString(R.string.distance_mi) : windSpeedUnit == 2 ? getString(R.string.distance_mpers) : getString(R.string.distance_km);
        windSpeedText.setText(speedUnit);
        settings.windSpeedUnit = windSpeedUnit;

        // Pressure defaults to 1 (hPa), and any code outside 0 to 3 is also shown as hPa. Example:
        // a stored 5 shows hPa while settings.pressureUnit stays 5.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        String pressUnit = pressureUnit == 0 ? getString(R.string.mmhg_str) : pressureUnit == 1 ? getString(R.string.hpa_str) : pressureUnit == 2 ? getString(R.string.atm_str) : pressureUnit == 3 ? getString(R.string.mbar_str) : getString(R.string.hpa_str);
        pressureText.setText(pressUnit);
        settings.pressureUnit = pressureUnit;

        // daily notification
        Boolean isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        // Calling setChecked here also triggers the toggle's listener when the state changes,
        // which calls dismissAllDropdowns and sets the same Settings field.
        dailyNotificationToggle.setChecked(isDailyNotification);
        settings.isDailyNotification = isDailyNotification;

        // ongoing notification
        Boolean isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoingNotification);
        settings.isOngoingNotification = isOngoingNotification;

        // lock screen
        Boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        // Restoring a checked lock-screen toggle goes through its listener. Without overlay
        // permission, that starts the permission request as soon as the screen opens.
        lockScreenToggle.setChecked(isLockScreen);
        settings.isLockScreen = isLockScreen;

        // In reset mode, the sections not related to units are hidden and a toolbar with back
        // navigation is shown. The status-bar overlay is sized to the status bar height so the
        // content starts below it.
        if (isResetting) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);
            // The overlay's current layout params are changed and then set again so the new height
            // takes effect.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = ScreenUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);
            mainView.setPadding(0, 0, 0, ScreenUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // In normal mode there is no toolbar or overlay, so the main view is padded at the top
            // by the status bar height instead. Both modes pad the bottom by the navigation bar
            // height.
            mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, ScreenUtils.getNavigationBarHeight(this));
        }

    }

    /**
     * Applies the slide-out animation after the default back handling, matching the Done and
     * finishSafely paths.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);

    }
}
