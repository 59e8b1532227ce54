/*
 * Runs the app's side navigation drawer. It inflates the drawer layout and routes row clicks to
 * screens, store pages, mail and dialogs. It also binds toggles for units, lock screen,
 * notifications, daily news and the weather-based background to stored preferences. Toggle changes
 * write preferences and then start or cancel AlarmManager alarms, services or widget refreshes,
 * while onResume, the unlock broadcast and LockStateListener callbacks push stored values back into
 * the toggles. The ignoreChanges flag is shared between those reload paths and the lock-screen
 * listener so that programmatic changes are not handled as user taps. The host must be a
 * MainActivity that implements NavigationDrawerCallbacks, and setUp must run before
 * onOptionsItemSelected can use drawerToggle or closeDrawer can close anything.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.activities.NotificationSetting;
import com.pelranor.local.weather.report.weather.radar.activities.SettingActivity;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.lib.FeedbackMailer;
import com.pelranor.local.weather.report.weather.radar.models.Settings;
import com.pelranor.local.weather.report.weather.radar.news.WeatherNewsHelper;
import com.pelranor.local.weather.report.weather.radar.service.AlarmService;
import com.pelranor.local.weather.report.weather.radar.service.NotificationService;
import com.pelranor.local.weather.report.weather.radar.service.ServiceLockScreen;
import com.pelranor.local.weather.report.weather.radar.util.LockScreenPermission;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.PermissionHelper;
import com.pelranor.local.weather.report.weather.radar.util.StoreHelper;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.weather.LockStateListener;
import com.pelranor.local.weather.report.weather.radar.widgets.KWidgetProvider;
import com.pelranor.local.weather.report.weather.radar.widgets.NewWidgetProviderTrans;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetProvider;
import com.pelranor.local.weather.report.weather.radar.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, LockStateListener {
    private NavigationDrawerCallbacks callbacks;
    /**
     * drawerToggle, drawerLayout and drawerView are static, so every instance of this fragment
     * shares them and they outlive it; each call to setUp overwrites them.
     */
    private static ActionBarDrawerToggle drawerToggle;
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Position reported to NavigationDrawerCallbacks. onClick uses 1 for the home row and 0 for
     * the location row, and the value survives recreation through onSaveInstanceState and
     * onCreate.
     */
    private int selectedPosition = 1;
    /**
     * Mirrors the navigation_drawer_learned preference; it becomes true the first time the drawer
     * opens and is written only then.
     */
    private boolean learnedDrawer;
    private ToggleButton temperatureToggle, distanceToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    private ToggleButton dailyNewsToggle;
    private TextView newsTextView, changeBgText;
    private LinearLayout newsLayout;
    private LinearLayout notifiLayout, unitSettingsLayout;
    private MainActivity activity;
    private LockStateListener lockStateListener;
    /**
     * When true, the lock-screen toggle's listener swallows the next change and clears the flag;
     * reload paths raise it before setChecked so restored values do not start the permission or
     * dialog path.
     */
    private boolean ignoreChanges = false;
    private String lockSource;
    private View rootView;
    /**
     * This instance handles the boolean preferences, while the static PreferenceHelper methods
     * read and write the string-valued ones.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private NotificationChecker notificationChecker;
    private ToggleButton autoChangeBgToggle;

    public NavigationDrawerFragment() {
    }

    /**
     * lockStateListener is told about lock state changes by the lock toggle and its off dialog; this
     * setter is the only place it is assigned.
     */
    public void setLockStateListener(LockStateListener lockStateListener) {
        this.lockStateListener = lockStateListener;
    }

    //reload the lock screen and daily notification toggles when the unlock broadcast arrives
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is raised before both setChecked calls so a changed lockScreenToggle is
            // skipped by its listener, and cleared after them as in onResume, since an unchanged
            // value calls no listener; the daily notification listener does not check the flag, so
            // a changed value there runs its normal schedule-and-save path.
            ignoreChanges = true;
            //reload settings
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ignoreChanges = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The flag guards the lock toggle while stored values are applied and is cleared at the
        // end, because setChecked only calls a listener when the value actually changes, so the
        // lock listener may never have consumed it.
        ignoreChanges = true;
        //reload settings
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));

        // refreshAutoChangeBg detaches its listener while loading, so restoring the background
        // toggle here never saves or redraws.
        refreshAutoChangeBg();

        ignoreChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notificationChecker is built here and read by initViews and both notification listeners,
        // so onCreate must run before onCreateView.
        notificationChecker = new NotificationChecker(getContext());
        // Read before the drawer is set up, so onDrawerOpened knows whether the first-open flag
        // still has to be written.
        learnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The cast makes a MainActivity host a requirement; the same reference is kept so
        // onDestroy unregisters from the activity the receiver was registered on.
        activity = (MainActivity) getActivity();
        // Registered from onCreate until onDestroy rather than only while visible, so unlock
        // broadcasts also reload the toggles while the fragment is paused.
        activity.registerReceiver(screenReceiver, new IntentFilter("com.pelranor.local.weather.report.weather.radar.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Must mirror the registerReceiver call in onCreate; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        activity.unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate under the same key.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // initViews needs rootView set first, since every lookup goes through it; the fragment is
        // handed to the activity only after all toggles are bound.
        initViews();
        activity.setNavigationDrawer(this);
        return rootView;
    }

    public void initViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // Any failure of the package lookup is swallowed, and the version text keeps whatever the
        // layout gives it.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // The resource label and versionName are joined by a space; for example, a label of
            // Version and a versionName of 2.1 show Version 2.1.
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ignore) {
        }
        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llFeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout ll_website = rootView.findViewById(R.id.ll_website);

        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        distanceToggle = rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);

        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);

        newsTextView = rootView.findViewById(R.id.tv_weather_news);
        newsLayout = rootView.findViewById(R.id.ll_daily_weather_news);
        // The news row is hidden at bind time, and nothing in this class makes it visible again.
        newsTextView.setVisibility(View.GONE);
        newsLayout.setVisibility(View.GONE);

        changeBgText = rootView.findViewById(R.id.tv_change_bg);
        // Selecting the TextView is what allows a marquee-ellipsized TextView to scroll; the
        // layout decides whether it is one.
        changeBgText.setSelected(true);

        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);

        autoChangeBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);

        // refreshAutoChangeBg replaces this listener on every onResume. This version returns early
        // when there is no activity and swallows any exception from saving or redrawing.
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, activity);
                        activity.updateAutoChangeBg();
                    } catch (Exception e) {

                    }
                } else {
                    // disable auto change bg feature
                    disableAutoChangeBg();
                }
            }
        });

        //click notifi settings
        notifiLayout = rootView.findViewById(R.id.ll_notifi);
        notifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start notification settings activity
                Intent notiIntent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(notiIntent);
                // The custom enter and exit animations apply to the activity just started.
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        //click unit settings
        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start settings activity
                Intent settingsIntent = new Intent(getActivity(), SettingActivity.class);
                settingsIntent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(settingsIntent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        ll_website.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String language = Locale.getDefault().getLanguage();
                // The default locale's language code is appended as the last path segment, so a
                // German default locale opens the site path ending in de.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/" + language));
                startActivity(i);
            }
        });

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // When RadarFlags.enableLogging is set, the remove-ads row is hidden but keeps its click
        // listener.
        if (RadarFlags.enableLogging) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);

        // Settings stored under KEY_SETTINGS supply the toggle states when KEY_REMEMBER is not
        // true; a missing entry falls back to a new default Settings.
        Settings savedSettings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (savedSettings == null) {
            savedSettings = new Settings();
        }
        // remember is read once and captured by the unit listeners, so a later change to
        // KEY_REMEMBER takes effect only when initViews runs again; while it is false, unit toggle
        // changes are saved nowhere.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // When notifications are blocked, the daily toggle cannot be tapped and the ongoing toggle
        // starts unchecked; the remember branch below may still overwrite the ongoing state from
        // preferences.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        // All initial setChecked calls run before any listener below is attached, so loading these
        // values saves nothing and schedules nothing.
        if (remember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            timeFormatToggle.setChecked(savedSettings.isTimeFormat12);
            temperatureToggle.setChecked(savedSettings.isTemperatureF);
            distanceToggle.setChecked(savedSettings.isDistanceKm);
            dailyNotificationToggle.setChecked(savedSettings.isDailyNotification);
            ongoingNotificationToggle.setChecked(savedSettings.isOngoingNotification);
            lockScreenToggle.setChecked(savedSettings.isLockScreen);
        }


        // These unit listeners also fire when onDistanceUnitChanged, onTemperatureUnitChanged or onTimeFormatChanged restore a
        // different stored value, because those callbacks call setChecked directly.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // Cancelling and then scheduling rebuilds the ongoing notification after the
                    // unit change; cancelNotifications also removes notification 1122 before the
                    // service runs again.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    AdViewHolder.EventBusHelper.notifyChanged();
                }
            }
        });
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    AdViewHolder.AnalyticsTracker.notifyChanged();
                }
            }
        });
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    AdViewHolder.TimeFormatUpdater.notifyChanged();
                    //update widgets
                    updateWidgets();

                    //more: update notificaiton
                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleNotifications();
                    }
                }
            }
        });
        //toggle lock screen action
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Consumes one suppressed event; the first change that sees the flag clears it.
                if (ignoreChanges) {
                    ignoreChanges = false;
                    return;
                }
                // Turning off is not applied directly. The dialog either stops the service and
                // saves false, or re-checks the toggle with ignoreChanges raised so that the
                // re-check is skipped.
                if (!isChecked) {
                    showLockScreenOffDialog();
                } else {
                    // check permission
                    if (LockScreenPermission.isGranted(getActivity())) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        lockStateListener.onLockStateChanged(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        LockScreenPermission.request(getActivity());
                    }
                }
            }
        });
        //toggle notification alarm -> save, AlarmService to start notification
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With system notifications blocked, nothing is scheduled or saved and only a
                // toast is shown; the toggle keeps the state the user gave it.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // scheduleDailyNews cancels the three existing alarms first, so checking
                        // the toggle repeatedly never stacks duplicate alarms.
                        scheduleDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

            }
        });
        //toggle ongoing notifi: save, NotificationService -> manage ongoing notifi
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        // scheduleNotifications both arms the 30-minute repeating alarm and starts
                        // NotificationService immediately.
                        scheduleNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

            }
        });

        // The checked path enables news only if it was off, so re-checking while already enabled
        // does nothing. The unchecked path either disables silently when MainActivity set
        // skipNewsConfirmation, consuming that one-shot flag, or asks for confirmation.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    if (((MainActivity) getContext()).skipNewsConfirmation) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).skipNewsConfirmation = false;
                    } else {
                        showNewsTurnOffDialog();
                    }
                }
            }
        });
    }

    public void showNewsTurnOffDialog() {
        // Re-checking first keeps the toggle on while the dialog shows, and the listener sees news
        // still enabled and does nothing. On confirmation, news is disabled before the toggle is
        // cleared, so that unchecked event finds it already off and does not reopen the dialog.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext()).title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off).onNegative((dialog, which) -> {
            WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
            dailyNewsToggle.setChecked(false);
        }).positiveText(R.string.txt_keep).build().show();
    }

    private void startLockScreen() {
        // ServiceLockScreen starts on every turn-on, and the phone state permission is requested
        // afterwards only if it is missing.
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void showLockScreenOffDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage(R.string.txt_off_lock_screen);
        // Confirming stops ServiceLockScreen, saves false and tells lockStateListener, with source
        // LOCK_SETTINGS.
        alert.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockStateListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        });
        alert.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is raised so the listener skips this re-check instead of running the
                // permission and start path again.
                ignoreChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // The dialog cannot be cancelled, so the user must pick a button; otherwise a dismissal
        // would leave the toggle off while the service and the preference stay on.
        alert.setCancelable(false);
        alert.show();
    }

    private void disableAutoChangeBg() {
        // Reading the value back right after saving false leaves the toggle unchecked; because it
        // is already unchecked, no listener runs again.
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).updateAutoChangeBg();
    }

    private void closeDrawer() {
        // Does nothing until setUp has stored a DrawerLayout.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }

    private void updateWidgets() {
        // Each of the four widget providers is told that adapter_view_flipper data changed, so its
        // collection views reload; a provider with no placed widgets yields an empty id array.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        // update widget
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class)), R.id.adapter_view_flipper);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class)), R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        // Most rows close the drawer first. Home selects position 1; location selects position 0
        // and locks the drawer closed, so it cannot be swiped open afterwards.
        switch (v.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llMoreApp:
                closeDrawer();
                StoreHelper.openDeveloperPage(getContext());
                break;
            case R.id.llRate:
                closeDrawer();
                StoreHelper.rateApp(getContext());
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showProDialog();
                break;
            case R.id.llReportProblem:
                closeDrawer();
                // The subject joins the resource text, the literal bggraph tag and the
                // version_code resource; the same pattern is used for the feedback mail below.
                String subReport = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String msgReport = getString(R.string.report_hint_str);
                FeedbackMailer.sendMail(getContext(), AdViewHolder.sMailFeedback, subReport, msgReport);
                break;
            case R.id.llShare:
                closeDrawer();
                StoreHelper.shareApp(getActivity());
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // openRadarActivity is called only when the context really is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarActivity();
                }
                break;
            case R.id.llfeedback:
                closeDrawer();
                String sub = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String msg = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendMail(getContext(), AdViewHolder.sMailFeedback, sub, msg);
                break;
        }
    }

    public void showProDialog() {
        // OK and "no thanks" store GET_PRO_APP_VERSION_DISABLE as true, while "later" stores
        // nothing; OK also opens the pro app through StoreHelper.
        new MaterialDialog.Builder(getActivity())
                .content(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        StoreHelper.openProApp(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build().show();
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // drawerView is found in the activity by the fragment container id, and it is the view
        // that closeDrawer and selectItem close.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached; the isAdded check keeps
                // getActivity from being used when it would return null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Written only on the first open, so later opens skip the preference write.
                if (!learnedDrawer) {
                    learnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        // run deferred code once the drawer layout is ready
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the interface the host must
            // implement.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops reporting to an activity this fragment has left.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle is non-null only after setUp, and it gets the first chance to handle the
        // item.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, optionally closes the drawer, then reports the position; with no
     * callbacks attached the position is only stored.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(selectedPosition);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLock, String source) {
        // The flag is raised and lowered around setChecked, so a lock state pushed from elsewhere
        // updates the toggle without re-entering the permission or dialog path.
        ignoreChanges = true;
        lockScreenToggle.setChecked(isLock);
        ignoreChanges = false;
        lockSource = source;
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Each of these three callbacks restores one unit toggle from its string preference; only
        // the string true parses to checked, and any other value gives unchecked.
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * The host activity must implement this interface, which onAttach enforces.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private void scheduleNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with this intent identifies the ongoing-notification alarm, and
        // cancelNotifications must build the same pair to cancel it.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The alarm fires now and then every 1,800,000 ms, which is 30 minutes (1,800,000 /
        // 60,000).
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);

        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        alarmMgr.cancel(PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        // Also removes any notification shown under id 1122, since cancelling the alarm alone does
        // not take down a notification already posted.
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    private void scheduleDailyNews() {
        // Clearing first means enabling again replaces the three alarms rather than adding more.
        cancelDailyNews();

        // three daily alarms at a randomized minute (55-59) and second
        int minus = new Random().nextInt(5);
        int second = new Random().nextInt(60);
        // minus is 0 to 4, so minute is 55 to 59, and second is 0 to 59. For example, minus 2 and
        // second 17 give minute 57, and the same pair is passed to all three alarms at hours 5,
        // 11 and 17.
        int minute = 59 - minus;

        scheduleAlarm(111, 5, minute, second);
        scheduleAlarm(112, 11, minute, second);
        scheduleAlarm(113, 17, minute, second);

    }

    /**
     * Request codes 111, 112 and 113 keep the three alarms distinct; PendingIntents that differ
     * only in extras would otherwise count as the same one.
     */
    private void scheduleAlarm(int id, int hour, int minute, int second) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The Calendar starts from now and only hour, minute and second are replaced, so the first
        // trigger is today; if that time has already passed, AlarmManager fires right away and
        // then repeats daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and still fits in an int before
        // widening to long.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000 * 60 * 60 * 24, pendingIntent);
    }

    private void cancelDailyNews() {
        Intent intent = new Intent(getActivity(), AlarmService.class);

        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Cancelling needs the same request codes and AlarmService intent used in scheduleAlarm;
        // the HOUR_OF_DAY extra takes no part in intent matching, so leaving it out still matches.
        alarmMgr.cancel(PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmMgr.cancel(PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmMgr.cancel(PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public void refreshAutoChangeBg() {
        Context context = getContext();
        // Returns before touching the toggle when the fragment has no context.
        if (context == null) {
            return;
        }
        // The listener is removed while the stored value is applied, so restoring never saves or
        // calls updateAutoChangeBg; it is then replaced with one that behaves like the listener set
        // in initViews.
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).updateAutoChangeBg();
                } else {
                    // disable auto change bg feature
                    disableAutoChangeBg();
                }
            }
        });
    }
}
