/*
 * Runs the home screen. At launch it shows a splash overlay and races it against an open-app
 * interstitial, then resolves the user's location and fills a city pager whose backing list always
 * ends with one advertisement entry. Location arrives by two routes: a broadcast from
 * LocationService read by addressReceiver, and an IP lookup answered in onSuccess or onError.
 * Both routes refill the shared addresses list in place before refreshing the pager. The receivers
 * registered in onCreate must stay paired with the unregistrations in onDestroy. onPause and
 * onResume toggle BaseApplication's enabled flag, which the splash timer, the connectivity
 * receiver and onResume read to tell whether the screen is in front.
 */
package com.pelranor.local.weather.report.weather.radar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.activities.BaseActivity;
import com.pelranor.local.weather.report.weather.radar.adapters.AddressPagerAdapter;
import com.pelranor.local.weather.report.weather.radar.activities.MyLocationActivity;
import com.pelranor.local.weather.report.weather.radar.activities.radar.RadarActivity;
import com.pelranor.local.weather.report.weather.radar.custom.CustomViewPager;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.fragments.DailyForecastFragment;
import com.pelranor.local.weather.report.weather.radar.fragments.HourlyWeatherFragment;
import com.pelranor.local.weather.report.weather.radar.fragments.HourlyWeatherFragment2;
import com.pelranor.local.weather.report.weather.radar.fragments.NavigationDrawerFragment;
import com.pelranor.local.weather.report.weather.radar.fragments.WeatherHomeFragment;
import com.pelranor.local.weather.report.weather.radar.lib.FeedbackMailer;
import com.pelranor.local.weather.report.weather.radar.models.LocationNetwork;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.network.BaseApplication;
import com.pelranor.local.weather.report.weather.radar.network.CurrentLocationDetector;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.news.WeatherNewsHelper;
import com.pelranor.local.weather.report.weather.radar.service.LocationService;
import com.pelranor.local.weather.report.weather.radar.service.NotificationService;
import com.pelranor.local.weather.report.weather.radar.service.ServiceLockScreen;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.LockScreenPermission;
import com.pelranor.local.weather.report.weather.radar.util.PermissionHelper;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;
import com.pelranor.local.weather.report.weather.radar.util.ScreenUtils;
import com.pelranor.local.weather.report.weather.radar.util.StoreHelper;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.weather.CirclePageIndicator;
import com.pelranor.local.weather.report.weather.radar.weather.SafeClickListener;
import com.pelranor.local.weather.report.weather.radar.weather.LockStateListener;
import com.pelranor.local.weather.report.weather.radar.weather.customview.PagerIndicatorListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Home screen: hosts the city pager, the navigation drawer, the splash overlay
 * and the ad placements, and starts the location lookup.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {

    /**
     * Static handle assigned near the end of onCreate; getInstance returns it.
     */
    public static MainActivity instance;

    private Toolbar toolbar;
    private TextView titleText;
    private TextView lockText;
    private LinearLayout titleLayout;
    private LinearLayout locationLayout;
    /**
     * Looked up in initViews from the fragment with id navigation_drawer; the lock receiver and
     * updateAutoChangeBg call it only after a null check.
     */
    public static NavigationDrawerFragment navigationDrawer;

    private AddressPagerAdapter pagerAdapter;
    private CustomViewPager pager;
    private CirclePageIndicator pageIndicator;
    private PagerIndicatorListener pageChangeListener;
    private AlertDialog locationAlertDialog;
    /**
     * Backing list handed to the pager adapter and the page indicator listener. Every reload
     * clears and refills this same object rather than replacing it, so those holders keep seeing
     * the current entries. ensureAdViewItem runs after each refill, so the last entry is an ad
     * item.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private ProgressDialog progressDialog;
    private LockStateListener lockStateListener;
    private ConnectivityManager connectivityManager;
    private LinearLayout lockLayout;
    private ImageView locationButton, giftButton, lockButton;
    /**
     * Snapshot of KEY_LOCK_SCREEN, taken on each tap of the lock layout to pick between turning
     * the lock on and confirming that it should go off.
     */
    private boolean lockScreenRequested = false;
    private String widgetLocation;
    /**
     * Mirror of KEY_FIRT_SETTINGS read in onCreate; it is cleared together with the preference the
     * first time the GPS dialog is shown from onCreate, so that prompt appears at most once.
     */
    private boolean firstSettings = false;
    /**
     * Set by a tap on the location button. When a location arrives it makes the pager jump to page
     * 1, and in the GPS dialog it makes Cancel fall back to an IP lookup instead of the service.
     */
    private boolean waitingForLocation = false;
    private AlertDialog exitDialog;
    private ImageView autoChangeBgButton;
    private RelativeLayout optionLayout;

    /**
     * Counts back navigations that found a loaded full-screen ad; showFullScreenAd shows the ad
     * only when the count is 0 or a multiple of 3.
     */
    private int counter = 0;
    /**
     * Set by restartReceiver on a locale change and read in onRestoreInstanceState to relaunch the
     * task.
     */
    public volatile boolean restartRequested = false;
    /**
     * Cleared first thing in onDestroy, so onError and onSuccess ignore IP-lookup answers that
     * arrive after the activity is gone.
     */
    public volatile boolean alive = true;

    /**
     * Runs the exitWatcher polling loop; exitWatcher sets this to null once it finishes the
     * activity.
     */
    private Handler uiHandler = new Handler();

    /**
     * Set by showExitFlow so that the exit dialog opens underneath the open-app ad as soon as the
     * ad opens.
     */
    private volatile boolean showExitOnAdOpen = false;
    private CountDownTimer splashTimer;
    private InterstitialAd openAppAd;
    private View splashView;
    /**
     * Minimum splash time in milliseconds. startSplashTimer adds a further 5000 ms of waiting for
     * the ad when the logging flag is off.
     */
    private static int splashDuration = 2000;


    /**
     * Checked in onSplashFinished before it shows the GPS settings dialog; cleared there together
     * with KEY_FIRT_SETTINGS.
     */
    private boolean gpsPromptPending = false;

    /**
     * The lock toggles in initViews, showLockOffDialog and onActivityResult call
     * onLockStateChanged on this listener without a null check, so it must be set before the lock
     * layout can be tapped.
     */
    public void setLockStateListener(LockStateListener lockStateListener) {
        this.lockStateListener = lockStateListener;
    }

    /**
     * Called by the drawer once its views are bound; the drawer is the listener the lock toggles
     * report to.
     */
    public void setNavigationDrawer(NavigationDrawerFragment drawer) {
        navigationDrawer = drawer;
        setLockStateListener(drawer);
    }

    /**
     * Read and cleared by the drawer's news toggle: when set, turning news off skips the
     * confirmation dialog.
     */
    public boolean skipNewsConfirmation = false;

    /**
     * Called by the pages when a load ends; hides the loading overlay.
     */
    public void notifyDataLoaded(boolean loaded) {
        progressLoading.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    /**
     * Network state captured once in onCreate; the delayed ad loads and loadAddresses read this
     * snapshot, not the live connection.
     */
    private boolean networkAvailable = false;
    /**
     * Wrapper for the boolean and object preferences (KEY_LOCK_SCREEN, KEY_CURRENT_LOCATION,
     * key_auto_change_bg) read throughout the activity.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private InterstitialAd fullScreenAd;
    /**
     * Stays 0 until the first onResume; after that it holds the time of the last page reload,
     * which onResume compares against a 60000 ms threshold.
     */
    private long lastResumeTime = 0;
    /**
     * Copy of KEY_CURRENT_LOCATION taken in loadAddresses.
     */
    private boolean currentLocationPref;

    private int adCounter = 0;


    private int fullScreenCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the framework restores no fragment state.
        // After a configuration change or process restart, the pages are rebuilt from the stored
        // addresses.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        splashView = findViewById(R.id.rl_splash);
        // Splash overlay stays visible until showOpenAppAdOrHome hides it, or until the timer's
        // wait passes splashDuration.
        splashView.setVisibility(View.VISIBLE);
        progressLoading = findViewById(R.id.progress_loading);
        networkAvailable = WeatherUtils.isNetworkAvailable(this);
        // The open-app ad is requested only when the ads flag is on and the logging flag is off.
        // Posting with a 0 delay runs the request after onCreate returns; it still uses the
        // network snapshot taken just above.
        if (RadarFlags.enableAds && !RadarFlags.enableLogging)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkAvailable)
                        loadOpenAppAd();
                }
            }, 0);
        // Started right after the ad request so the countdown and the ad load run together. The
        // tick logic ends the splash as soon as the ad is loaded or known to be absent.
        startSplashTimer();

        try {
            // On Lollipop and newer the window draws a transparent status bar over the content.
            // Padding main_view by the status bar height keeps the toolbar below it. Any failure
            // is only logged, so startup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout container = findViewById(R.id.main_view);
                container.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);

        // The detector must exist before anything can call requestLocation, which reads it without
        // a null check.
        locationDetector = new CurrentLocationDetector(this);
        firstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Five receivers are registered here and each is unregistered in onDestroy. A receiver
        // added here without a matching unregister would leak the activity.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.restartReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.pelranor.local.weather.report.weather.radar.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Startup location flow, run only with a network. With permission, GPS off and the
        // first-settings flag still set, the flag is cleared before the GPS dialog shows so the
        // dialog appears once; otherwise the location service starts. Without permission it asks,
        // and the answer arrives in onRequestPermissionsResult.
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(getContextSelf())) {
                if (!isGpsProviderEnabled() && firstSettings) {
                    firstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContextSelf());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContextSelf());
            }
        }
        // onSplashFinished calls it again later.
        initLockScreen();
        // instance is assigned before initViews, so callbacks posted from there can reach the
        // activity through getInstance.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Wires views and posts the address load; it must run after connectivityManager is set
        // because its dialogs may call checkNetworkOrOpenSettings.
        initViews();
        clearOldHourlyData();
        // Banner and interstitial loads are posted so they run after onCreate has finished
        // assigning giftButton and the other views the ad callbacks touch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    loadAds();
                }
            }
        }, 0);


        // Static flag set true here and in onStart, false in onStop.
        isVisible = true;
    }

    /**
     * Counts launches in GET_PRO_APP_VERSION and shows the pro prompt on the third and then every
     * fifth. Trace: runs 1 and 2 store 1 and 2; run 3 shows the prompt and stores 5; the next runs
     * store 6 to 9; run 10 shows the prompt, then 15, 20 and so on. The whole check stops once
     * GET_PRO_APP_VERSION_DISABLE is true.
     */
    private void scheduleProDialog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SharedPreference.getBoolean(getContextSelf(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int runCount = SharedPreference.getInt(getContextSelf(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(getContextSelf(), "GET_PRO_APP_VERSION", runCount);
                    if (runCount > 0 &&
                            (runCount == 3 || runCount % 5 == 0)) {
                        // Jumping from 3 to 5 means the next run stores 6, so the following prompt
                        // comes at 10, not at 5.
                        if (runCount == 3)
                            SharedPreference.setInt(getContextSelf(), "GET_PRO_APP_VERSION", 5);
                        showGetProDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * OK and "no thanks" set GET_PRO_APP_VERSION_DISABLE, so scheduleProDialog never prompts
     * again after either; "later" keeps the prompts. OK also opens the pro app through
     * StoreHelper. Exceptions while building or showing the dialog are logged and dropped.
     */
    public void showGetProDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .content(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreference.setBoolean(getContextSelf(), "GET_PRO_APP_VERSION_DISABLE", true);
                            StoreHelper.openProApp(getContextSelf());
                        }
                    })
                    .negativeText(getString(R.string.lbl_no_thanks))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreference.setBoolean(getContextSelf(), "GET_PRO_APP_VERSION_DISABLE", true);
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If high-accuracy location mode is off but the GPS provider is on, the low-accuracy dialog is
     * shown first. The intent for LocationService is still passed to LocationService.enqueue, and its
     * result comes back through addressReceiver. The method always returns true.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsProviderEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueue(this, new Intent(this, LocationService.class));
        return true;
    }

    /**
     * Posted so the hourly-data cleanup runs after onCreate instead of inside it.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(this.getContextSelf());
        }, 0);
    }

    /**
     * On KitKat and newer this returns true only for LOCATION_MODE_HIGH_ACCURACY. Device-only and
     * battery-saving modes give false, and so does a missing setting, because locationMode stays
     * 0, the OFF value. Before KitKat, any non-empty allowed-providers string counts as enabled.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContextSelf().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContextSelf().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Non-cancelable dialog with two callbacks. One clears waitingForLocation and drops the
     * progress dialog; the other opens the system location settings with request code 116, which
     * onActivityResult answers by retrying the location. Failures to show are only logged.
     */
    private void showLowAccuracyDialog() {
        try {
            new MaterialDialog.Builder(getContextSelf())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode)
                    .cancelable(false)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            waitingForLocation = false;
                            dismissProgress();
                        }
                    })
                    .positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(gpsOptionsIntent, 116);
                        }
                    })
                    .build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume records the start time, so the 60-second reload below is measured from
        // it.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // BaseApplication.isEnabled is false here when the activity comes back after onPause,
        // which disables it. That is the only case in which the lost-network reload and the
        // periodic reload are considered.
        if (!BaseApplication.isEnabled()) {
            if (networkChanged) {
                reloadOnNetworkRestored();
            }
            // Reloads the visible page at most once a minute of background time. Example: first
            // resume at t=0, pause, return at t=90 s; 90000 > 60000, so the page reloads and
            // lastResumeTime becomes 90 s.
            if (System.currentTimeMillis() - lastResumeTime > 60000 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.reloadPage(pager.getCurrentItem());
            }
        }
        // Re-enabled only after the checks above, so they still see the paused state.
        BaseApplication.enable();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change the activity is relaunched from scratch
        if (restartRequested) {
            // CLEAR_TASK together with NEW_TASK drops the whole task, so the new instance starts
            // with resources in the new locale, and this instance finishes.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Receives the location resolved by LocationService and refreshes the pager.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops any progress dialog the location button or a permission result opened before
            // the data is redrawn.
            dismissProgress();
            // Reads the stored addresses that LocationService has just updated and refills the
            // shared list in place, then re-appends the ad entry.
            List<Address> saveds = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(saveds);
            ensureAdViewItem(addresses);
            // The first arrival builds the pager; later arrivals only notify the existing adapter.
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Two entries means at least one address plus the ad item. After a tap on the location
            // button the pager jumps to page 1 once; waitingForLocation is cleared as in onSuccess.
            if (pager != null && addresses.size() >= 2 && waitingForLocation) {
                waitingForLocation = false;
                pager.setCurrentItem(1);
            }

            // Page 1 is the page setupPager opens on, so its data is refreshed when it is the one
            // on screen.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.updatePageData(1);
            }
        }
    };

    /**
     * Marks the activity for a restart when the locale changes.
     */
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.restartRequested = true;
        }
    };

    /**
     * Set by the connectivity receiver while the screen is paused; onResume then calls
     * reloadOnNetworkRestored and clears it there.
     */
    boolean networkChanged = false;

    /**
     * Handles connectivity changes: when the network is back it reloads the
     * current location or the saved addresses.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION delivers the current sticky state at once; that
            // first delivery is skipped so onCreate's own startup flow is not repeated.
            if (isInitialStickyBroadcast()) {
                return;
            }

            // A failure while checking the network is treated as no network.
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                // While paused, any connectivity change only sets networkChanged, whether the
                // network went up or down; the reload is deferred to onResume.
                if (!BaseApplication.isEnabled()) {
                    networkChanged = true;
                    return;
                }
                if (connected) {
                    networkChanged = false;
                    if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                        locationAlertDialog.dismiss();
                    }
                    boolean locPref = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // With no stored current address and the current-location preference on, an IP
                    // lookup with progress starts; otherwise the pager is rebuilt from the stored
                    // address list.
                    if (ApplicationModules.getCurrentAddress(getContextSelf()) == null && locPref) {
                        requestLocation(true);
                    } else {
                        ArrayList<Address> newAddresses = new ArrayList<>(ApplicationModules.getAddressList(getContextSelf()));
                        updateAddresses(newAddresses);
                    }
                } else {
                    // Network gone while in front: the progress dialog is dropped so it cannot
                    // hang, and a toast explains the state.
                    dismissProgress();
                    Toast.makeText(getContextSelf(), getContextSelf().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Syncs the lock icon with KEY_LOCK_SCREEN when the unlock broadcast arrives, then
            // calls the drawer's onResume so its own lock state is redrawn too.
            if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockButton.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockButton.setImageResource(R.drawable.ic_unlock_home);
            }

            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute and only to receivers registered at runtime,
            // which is why this one is registered in onCreate rather than declared elsewhere.
            AdViewHolder.TimeFormatUpdater.update();
        }
    };

    /**
     * Reports only whether the GPS provider is switched on; unlike isLocationEnabled it ignores
     * the location mode.
     */
    public boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + gpsStatus);
        return gpsStatus;
    }

    /**
     * Non-cancelable dialog. Settings opens the location settings with request code 116. Cancel
     * continues without GPS: after a button tap it starts an IP lookup with progress, otherwise it
     * hands the service intent to LocationService.enqueue anyway.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsOptionsIntent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (waitingForLocation) {
                    requestLocation(true);
                } else {
                    LocationService.enqueue(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which arrives when the request is interrupted, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // Location request code. When granted, GPS off leads to the settings dialog and the
            // first-settings preference is cleared; GPS on starts the service. When denied, the
            // button-tap state is cleared and an IP lookup with progress takes over.
            case RuntimePermissions.REQUEST_CODE_LOCATION:
                if (granted) {
                    if (!isGpsProviderEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContextSelf());
                    } else {
                        startLocationService();
                    }
                } else {
                    waitingForLocation = false;
                    requestLocation(true);
                }
                break;
            // Only a denial of this request code needs handling: a toast explains that the
            // phone-state permission is missing.
            case PermissionHelper.REQUEST_PHONE_STATE:
                if (!granted) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    /**
     * Returns true when there was no connected network and Wi-Fi settings were opened with request
     * code 115, whose result onActivityResult handles; it returns false when already connected.
     */
    public boolean checkNetworkOrOpenSettings() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            Intent intentOpenSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intentOpenSetting, 115);
            return true;
        } else {
            return false;
        }

    }

    public static boolean isVisible = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Disabling here is what lets onResume, the connectivity receiver and the splash timer
        // detect that the screen left the foreground.
        BaseApplication.disable();
    }

    @Override
    protected void onStop() {
        // Hides the soft keyboard before the screen stops so it does not stay up over the next
        // activity.
        WeatherUtils.toggleKeyboard(MainActivity.this, false);
        isVisible = false;
        super.onStop();
    }


    /**
     * Keeps the ServiceLockScreen service in step with KEY_LOCK_SCREEN: started when the
     * preference is on, stopped when it is off.
     */
    private void initLockScreen() {
        if (preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this))
            startLockService();
        else
            stopLockService();
    }

    /**
     * Starting the lock service also asks for the phone-state permission when it is missing.
     */
    private void startLockService() {
        startService(new Intent(this, ServiceLockScreen.class));
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContextSelf())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContextSelf());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    public ViewPager getViewPager() {
        return pager;
    }

    @Override
    protected void onDestroy() {
        // alive is cleared before anything else, so IP-lookup callbacks arriving during teardown
        // are ignored. Each receiver registered in onCreate is unregistered here.
        alive = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(restartReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    private void showProgress(String message) {
        try {
            // Closing any earlier dialog first keeps at most one progress dialog, and the field
            // always refers to the one on screen.
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills the list from ApplicationModules and adds the ad entry. With network and the
     * current-location preference on, it requests an IP location only when there is no current
     * address or it lacks geometry. Without a network it shows the network dialog.
     */
    private void loadAddresses() {
        List<Address> saveds = ApplicationModules.getAddressList(getContextSelf());
        addresses.clear();
        addresses.addAll(saveds);
        ensureAdViewItem(addresses);
        currentLocationPref = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkAvailable && currentLocationPref) {
            Address currentAddr = ApplicationModules.getCurrentAddress(this.getContextSelf());
            if (currentAddr == null || currentAddr.getGeometry() == null) {
                requestLocation(true);
            }
        } else if (!networkAvailable) {
            showNoNetworkDialog();
        }
    }

    private CurrentLocationDetector locationDetector;

    /**
     * Does nothing while the detector already has a request running, or when there is no network.
     * The progress dialog is optional, so callers can refresh silently. Answers come back through
     * onSuccess or onError.
     */
    private void requestLocation(boolean loading) {
        if (locationDetector.isDetecting())
            return;
        if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
            DebugLog.loge("requestLocationIP");
            if (loading) {
                showProgress(getString(R.string.alert_detecting_data));
            }
            locationDetector.detectLocation(this.getContextSelf());
        }
    }

    /**
     * The dialog is kept in locationAlertDialog so the connectivity receiver,
     * reloadOnNetworkRestored and request code 115 can dismiss it once the network returns.
     * Settings only opens Wi-Fi settings when the device is still disconnected.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkNetworkOrOpenSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        locationAlertDialog = builder.create();
        locationAlertDialog.show();
    }

    private void setupPager() {
        try {
            // A new adapter is built on every call over the same shared list, so a call replaces
            // pages that were already shown.
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive, so swiping between
            // nearby cities does not reload them.
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            // Indicator dots get a 5 dp radius; at density 3.0 that is 15 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PagerIndicatorListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With at least two entries (one address plus the ad item) the pager opens on page 1.
            // Exceptions are swallowed, leaving the pager as it was.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
            // The page is selected before its fragment exists, so it is loaded once laid out.
            pager.post(() -> pagerAdapter.updatePageData(pager.getCurrentItem()));
        } catch (Exception e) {
        }
    }

    private String currentTitle;

    /**
     * Matches formatted addresses case-insensitively and moves to page index plus one, the same
     * offset setupPager uses: a match at list index 2 selects page 3. The first match wins, and a
     * missing name or a missing pager leaves the page unchanged.
     */
    private void selectAddressByName(String selectedKey) {
        try {
            if (pager == null)
                return;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(selectedKey)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAddresses(ArrayList<Address> newAddresses) {
        // ensureAdViewItem runs before the null check; on a null list it works on its own local
        // list, so the method does nothing.
        ensureAdViewItem(newAddresses);
        if (newAddresses != null) {
            addresses.clear();
            addresses.addAll(newAddresses);
            setupPager();
            // When the activity was opened from a widget, the widget's city is selected again
            // after every rebuild.
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    Handler handler;
    /**
     * Posted by startTitleMarquee three seconds after a title change. It switches the title from
     * an end ellipsis to a marquee that repeats without limit (-1), so long names are readable
     * after a pause.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    private boolean hasWidget;
    private ImageView homeIcon;
    public DailyForecastFragment dailyFragment;
    public HourlyWeatherFragment hourlyFragment;
    public HourlyWeatherFragment2 hourlyFragmentAlt;

    private void initViews() {
        // The current-location preference, read once here, decides whether the location button is
        // shown at first.
        boolean isMyLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Widget extras decide whether a specific city is selected after each pager rebuild; a tap
        // on the location button clears hasWidget.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);

        // Posted so the addresses and pager are set up after onCreate has registered the receivers
        // and finished building the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddresses();
                setupPager();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);

        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View drawerPanel = findViewById(R.id.navigation_drawer);
        optionLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeIcon = findViewById(R.id.ivHome);
        locationButton = findViewById(R.id.ivLocation);
        giftButton = findViewById(R.id.iv_gift_home);
        lockButton = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);

        // Auto change bg
        autoChangeBgButton = findViewById(R.id.auto_change_bg);
        // pagerAdapter is still null here because setupPager is posted, so only the icon and the
        // drawer are refreshed at this point.
        updateAutoChangeBg();
        autoChangeBgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // key_auto_change_bg defaults to true, so the first tap turns automatic
                // backgrounds off.
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true)) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateAutoChangeBg();
                }

            }
        });


        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = toolbar.findViewById(R.id.tvTitle);
        // The title starts as the advertisement label until setTitleText receives a city name.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftButton.setVisibility(View.GONE);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setLockStateListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        assert drawerPanel != null;
        // The drawer takes 80% of the screen width; on a 1080 px wide screen that is 1080 * 8 / 10
        // = 864 px.
        drawerPanel.getLayoutParams().width = width * 8 / 10;
        if (isMyLocation) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The pager stops taking clicks while the drawer is open and takes them again once it
        // closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });
        // Ignored while the drawer is open. Otherwise, with a network, it opens MyLocationActivity
        // with request code 110 and locks the drawer closed; without one it shows the network
        // dialog.
        titleLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                } else {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(intent, 110);
                        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNoNetworkDialog();
                    }
                }
            }
        });
        assert locationLayout != null;
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual location request overrides any widget selection, and waitingForLocation
                // makes the pager jump to page 1 when the result arrives.
                hasWidget = false;
                waitingForLocation = true;
                // Order of checks: network, then location permission, then GPS provider. Only with
                // all three does the service start with a progress dialog; GPS off opens the
                // settings dialog, and a missing permission triggers the permission request.
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContextSelf())) {
                        if (isGpsProviderEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContextSelf());
                    }
                } else {
                    showNoNetworkDialog();
                }
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the tap only opens Wi-Fi settings through
                // checkNetworkOrOpenSettings.
                if (WeatherUtils.isNetworkAvailable(getContextSelf())) {
                    showGiftAd();
                } else
                    checkNetworkOrOpenSettings();
            }
        });

        // The lock layout is hidden, but its listener below still works if something makes it
        // visible.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling the lock needs the draw-over-other-apps permission. With it granted,
                // the preference, icon, listener, toast and service are all switched on at once.
                // Without it, the permission screen opens and onActivityResult finishes the job.
                // If the lock is already on, a confirmation dialog decides whether to turn it off.
                lockScreenRequested = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContextSelf());
                AdViewHolder.lockScreenTipShown = false;
                if (!lockScreenRequested) {
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContextSelf());
                        lockButton.setImageResource(R.drawable.ic_lock_home);
                        lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContextSelf(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showLockOffDialog();
                }
            }
        });
    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegates to onBackPressed so the toolbar Up arrow follows the same back-stack and
        // drawer logic as the hardware back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Non-cancelable confirmation dialog. Turn off clears the preference, switches the icon,
     * notifies the listener and stops the service. Keep does nothing.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.txt_off_lock_screen);

        alert.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContextSelf());
                lockButton.setImageResource(R.drawable.ic_unlock_home);
                lockStateListener.onLockStateChanged(false, "LOCK_HOME");
                stopLockService();
            }
        });
        alert.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    public void setLocationClickable(boolean isClickable) {
        // Both the location row and the title row are toggled together, since both open the city
        // list.
        locationLayout.setClickable(isClickable);
        titleLayout.setClickable(isClickable);
    }

    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public void setTitleText(String locationTitle) {
        // The title is stored so handleBack and toggleDrawer can restore it when a pushed fragment
        // is closed.
        titleText.setText(locationTitle);
        startTitleMarquee();
        currentTitle = locationTitle;
    }

    public void startTitleMarquee() {
        // Each call goes back to an end ellipsis and restarts the three-second delay. Removing the
        // pending callback first means rapid title changes leave only one marquee switch queued.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Last background resource; 0 until one is set, in which case setHomeBackground falls back to
     * bg1.
     */
    private int cachedBackgroundRes;

    @TargetApi(16)
    public void setBackgroundRes(int resId) {
        cachedBackgroundRes = resId;
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeIcon.setBackgroundResource(resId);
            locationButton.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.loadImage(this, R.color.blue_background_2, homeIcon);
        }
    }

    /**
     * Outside search, the cached background comes back, or bg1 when none was cached yet; search
     * uses its own fixed image.
     */
    public void setHomeBackground(boolean search) {
        if (!search) {
            if (cachedBackgroundRes != 0) {
                this.homeIcon.setBackgroundResource(cachedBackgroundRes);
            } else {
                this.homeIcon.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            this.homeIcon.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Unlike setBackgroundRes, this caches the resource only when automatic backgrounds are on,
     * and it sets the image rather than the view background.
     */
    public void setBackgroundForCurrent(int resId) {
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            cachedBackgroundRes = resId;
            homeIcon.setImageResource(resId);
        } else {
            WeatherUtils.loadImage(this, R.color.blue_background_2, homeIcon);
        }
    }

    /**
     * Set by checkOpenSettingsExtra when the launching intent carries OPEN_APP_SETTINGS;
     * toggleDrawer then opens the drawer.
     */
    public boolean openSettingsRequested = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isMyLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Return from Wi-Fi settings (request code 115). With a network again, the network dialog
        // is closed, the GPS prompt may show once, and the location is refreshed. Without a
        // network, the dialog is shown again.
        if (requestCode == 115) {
            Address currentAddr = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                    locationAlertDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContextSelf()) && isMyLocation &&
                        !isGpsProviderEnabled() && firstSettings) {
                    showGpsSettingsDialog();
                }
                // && binds tighter than ||, so this reads as (current address with geometry) or
                // (preference off). Either way only the visible page reloads. Otherwise the
                // service starts when GPS and permission allow it, and an IP lookup runs as the
                // fallback.
                if (currentAddr != null && currentAddr.getGeometry() != null || !isMyLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updatePageData(pager.getCurrentItem());
                    }
                } else if (WeatherUtils.isGpsEnabled(this.getContextSelf()) && RuntimePermissions.checkAccessLocationPermission(this.getContextSelf())) {
                    startLocationService();
                } else {
                    requestLocation(true);
                }
            } else {
                showNoNetworkDialog();
            }
        }

        // MyLocationActivity returning with request code 110. A changed list is reloaded, the
        // pager is rebuilt and widgets are refreshed; a returned name then selects its page. data
        // is read without a null check, so RESULT_OK must come with an intent.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddresses();
                setupPager();
                WeatherUtils.refreshWidgetsPeriodically(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }

        // Back from location settings (request code 116): with GPS now on, the service starts with
        // a progress dialog; otherwise the IP lookup takes over.
        if (requestCode == 116) {
            if (isGpsProviderEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocation(true);
            }
        }
        // Back from the overlay-permission screen: the lock turns on only if the permission is now
        // granted; otherwise the listener is told the lock stays off.
        if (requestCode == LockScreenPermission.REQUEST_OVERLAY) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockStateListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContextSelf());
                lockButton.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContextSelf(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }

        // RadarActivity returns with request code 888. Like request code 110 it may carry a
        // changed list, and it always carries the name of the city to select.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null) {
                if (data.getExtras().containsKey("ADDRESS_NAME")) {
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        refreshAddresses();
                        setupPager();
                        WeatherUtils.refreshWidgetsPeriodically(this);
                    }
                    selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
                }
            }
        }
        // Back from the overlay-permission screen for request code 1002: the daily alarm is
        // scheduled only once the permission is granted.
        if (requestCode == RuntimePermissions.REQUEST_CODE_OVERLAY) {
            if (WeatherUtils.canDrawOverlays(this))
                WeatherUtils.scheduleDailyAlarm(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills the list from ApplicationModules and adds the ad entry. If the first entry is the
     * current-location address without geometry, an IP lookup with progress starts. The location
     * button is shown or hidden to match the current-location preference.
     */
    private void refreshAddresses() {
        List<Address> saveds;
        saveds = ApplicationModules.getAddressList(getContextSelf());
        addresses.clear();
        addresses.addAll(saveds);
        ensureAdViewItem(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocation(true);
        }
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContextSelf())) {
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    private void dismissProgress() {
        try {
            // The reference is cleared after dismissing, so later calls and showProgress never
            // touch a dialog that was already closed.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback for a failed IP lookup. It reads the address cache from Preference, keeps the
     * current list when that cache is null, adds the ad entry and rebuilds the pager; any
     * exception is swallowed.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> addressCaches = Preference.getAddressList(this);
            if (addressCaches != null) {
                addresses.clear();
                addresses.addAll(addressCaches);
            }
            ensureAdViewItem(addresses);
            setupPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The base class handles the error first; the progress dialog is then closed so it does
        // not hang after a failed request.
        super.onErrorResponse(error);
        dismissProgress();
    }

    @Override
    public void onError(RequestType type, int errCode, String errMsg) {
        super.onError(type, errCode, errMsg);
        // Only IP-location failures matter here, and only while the activity is alive. Saved
        // addresses and the error toast appear only when there is no stored address with geometry;
        // a usable stored address keeps the screen as it is.
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && alive) {
            dismissProgress();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getContextSelf());
            if (address == null || address.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, errMsg);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && alive) {
                // A response without country_code is not treated as a location answer and is
                // ignored.
                if (response.contains("country_code")) {
                    locationButton.setVisibility(View.VISIBLE);
                    // The stored current address is reused when one exists, so its other fields
                    // survive; otherwise a new one is made.
                    LocationNetwork networkObject = parseLocationNetwork(response);
                    Address currentAddr = ApplicationModules.getCurrentAddress(getContextSelf());
                    if (currentAddr == null) {
                        currentAddr = new Address();
                    }
                    currentAddr.isCurrentAddress = true;
                    try {
                        // The name is built as city, comma, country with no space: city X and
                        // country Y give "X,Y".
                        currentAddr.setFormatted_address(networkObject.getCity() + "," + networkObject.getCountry());
                        currentAddr.setGeometry(new Geometry(new Location(networkObject.getLatitude(), networkObject.getLongitude())));
                        PreferenceHelper.saveObjectSPR(currentAddr, "KEY_OBJECT_ADDRESS", getContextSelf());
                    } catch (Exception e) {
                        if (currentAddr.getFormatted_address() == null || currentAddr.getFormatted_address().isEmpty()) {
                            currentAddr.setFormatted_address(getString(R.string.txt_current_location));
                        }
                        PreferenceHelper.saveObjectSPR(currentAddr, "KEY_OBJECT_ADDRESS", getContextSelf());
                    }
                    // Flags the current-location weather as stale so the next load fetches it
                    // again.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(getContextSelf(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    List<Address> saved;
                    saved = ApplicationModules.getAddressList(getContextSelf());
                    addresses.clear();
                    addresses.addAll(saved);
                    ensureAdViewItem(addresses);
                    dismissProgress();
                    if (pagerAdapter == null) {
                        setupPager();
                    } else {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // Same page-1 jump as addressReceiver, but waitingForLocation is cleared here
                    // so later refreshes do not jump again.
                    if (pager != null && addresses.size() >= 2 && waitingForLocation) {
                        waitingForLocation = false;
                        pager.setCurrentItem(1);
                    }

                    if (pager.getCurrentItem() == 1) {
                        pagerAdapter.updatePageData(1);
                    }

                    if (hasWidget) {
                        selectAddressByName(widgetLocation);
                    }

                    // Stores the default city list for the detected country.
                    PlaceCityStore.cacheDefaultCities(this, networkObject.getCountry());
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses in two steps, string to JsonObject and then to LocationNetwork. Returns null on any
     * parse failure, which onSuccess handles through its inner catch.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void showFragment(Fragment fragment, boolean showBack) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment is in fragment_container. Only with showBack is
            // the change put on the back stack, which handleBack and toggleDrawer later pop. A
            // commit after the state has been saved throws IllegalStateException, and that is
            // swallowed here.
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            if (showBack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Needs the ads flag and a loaded ad; the counter moves only in that case. Trace: counts 0,
     * 3 and 6 show the ad, and 1, 2, 4 and 5 skip it, so it appears on the first back navigation
     * and then every third. Showing it sets interstitialShown, which later stops showExitFlow from
     * using the open-app ad.
     */
    private void showFullScreenAd() {
        if (RadarFlags.enableAds && fullScreenAd != null && fullScreenAd.isLoaded()) {
            if (counter == 0 || counter % 3 == 0) {
                fullScreenAd.show();
                interstitialShown = true;
            }
            counter++;
        }
    }

    @Override
    public synchronized void finishSafely() {
        // synchronized serializes concurrent finish requests; all of them go through the same back
        // logic.
        handleBack();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        try {
            // Runs on every onStart, so the repeating notification schedule is renewed each time
            // the screen becomes visible; failures are only logged.
            startOngoingNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startOngoingNotification() {
        // The alarm fires every 30 * 60 * 1000 = 1,800,000 ms, starting now. FLAG_CANCEL_CURRENT
        // cancels any earlier PendingIntent for the same service, so repeated calls do not pile up
        // working schedules. The service is also started right away.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService( ALARM_SERVICE );
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 30 * 60 * 1000, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void handleBack() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // With fragments on the back stack, back pops one, shows the pager and options again,
            // may show the full-screen ad and hides the keyboard.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showFullScreenAd();
                WeatherUtils.toggleKeyboard(MainActivity.this, false);
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped. At most 1 means the screen is returning to the pager, so the drawer,
                // background, title, menu icon and location button are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setTitleText(currentTitle);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setTitleRowsBlocked(false);
                }
            } else {
                // With no fragments, an open drawer closes first.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // If FeedbackMailer takes over the exit, exitWatcher polls until it reports a
                    // pending exit and then finishes.
                    boolean exitPromptShown = FeedbackMailer.checkExitPrompt(this, 1,
                            AdViewHolder.exitPromptConfig, getString(R.string.app_name) + " bggraph" + getString(R.string.version_code));
                    if (exitPromptShown) {
                        scheduleExitWatcher();
                        return;
                    }
                    // EXIT_APP_SEL is written by the exit dialog's checkbox; when it is set, back
                    // finishes at once without any dialog or ad.
                    boolean isCheckedExit = getSharedPreferences("com.pelranor.local.weather.report.weather.radar.EXIT_APP_PREF", Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false);
                    if (!isCheckedExit) {
                        showExitFlow();
                    } else {
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks every 100 ms whether FeedbackMailer has asked for an exit. When it has, it resets
     * that flag, stops polling and finishes; otherwise it schedules itself again.
     */
    private Runnable exitWatcher = new Runnable() {
        @Override
        public void run() {
            if (FeedbackMailer.isPendingExit()) {
                FeedbackMailer.setPendingExit(false);
                uiHandler.removeCallbacks(exitWatcher);
                exitWatcher = null;
                uiHandler = null;
                finish();
            } else {
                uiHandler.postDelayed(this, 100);
            }
        }
    };

    private void scheduleExitWatcher() {
        uiHandler.postDelayed(exitWatcher, 100);
    }


    private void updateLocationButton() {
        // The title row is re-enabled; the location button is enabled and shown only while the
        // current-location preference is on.
        titleLayout.setEnabled(true);
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationButton.setEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
        }
    }

    private void loadAds() {

        // All ad slots load only with the ads flag on and a live connection. The order has no
        // dependencies between slots.
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            loadTopBanner();
            loadGiftAd();
            loadExitBanner();
            loadBottomBanner();
            loadFullScreenAd();
            loadPageBanner();
        }
    }

    private void loadPageBanner() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            // The banner is kept in AdViewHolder.pageBanner for the pages to place. It becomes
            // visible on load and is hidden on failure, with a null check in both callbacks.
            AdViewHolder.pageBanner = AdManager.createPageBanner(getContextSelf(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdViewHolder.pageBanner != null) {
                        AdViewHolder.pageBanner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdViewHolder.pageBanner != null) {
                        AdViewHolder.pageBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void loadTopBanner() {
        // The banner stays in AdViewHolder.topBanner; its visibility follows the load result.
        AdViewHolder.topBanner = AdManager.createBannerAd(this.getContextSelf(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                AdViewHolder.topBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdViewHolder.topBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadBottomBanner() {
        AdViewHolder.bottomBanner = AdManager.createBannerAd(this.getContextSelf(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                AdViewHolder.bottomBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdViewHolder.bottomBanner.setVisibility(View.VISIBLE);
                // Fragments created before this banner loaded are asked to place it now.
                if (hourlyFragment != null)
                    hourlyFragment.loadBanner();
                if (dailyFragment != null)
                    dailyFragment.loadBanner();
            }
        });
    }

    private void loadGiftAd() {

        // The gift button is hidden until an ad is actually loaded. After the ad closes it is
        // hidden again and a new ad is requested, so the button returns only when that ad is
        // ready.
        giftButton.setVisibility(View.GONE);
        AdViewHolder.giftInterstitial = AdManager.createGiftInterstitial(getContextSelf());
        AdViewHolder.giftInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftButton.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftButton.setVisibility(View.GONE);
                AdViewHolder.giftInterstitial.loadAd(AdManager.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                giftButton.setVisibility(View.GONE);
            }
        });
    }

    private void loadFullScreenAd() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            // After each close, a new ad is requested so one is ready for the next third back
            // navigation. Failed loads are not retried here.
            fullScreenAd = new InterstitialAd(this);
            fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            fullScreenAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    try {
                        fullScreenAd.loadAd(AdManager.adRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
            fullScreenAd.loadAd(AdManager.adRequest);
        }
    }

    private void loadExitBanner() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            // The exit banner is kept in AdViewHolder.exitBanner; showExitDialog places it in the
            // dialog's ad container.
            AdViewHolder.exitBanner = AdManager.createExitBanner(getContextSelf(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdViewHolder.exitBanner != null) {
                        AdViewHolder.exitBanner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdViewHolder.exitBanner != null) {
                        AdViewHolder.exitBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void showExitDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout containerLayout = view.findViewById(R.id.ll_ads_container_exit);
        // The banner loaded earlier goes into the dialog's container.
        AdManager.showAdInContainer(containerLayout, AdViewHolder.exitBanner);

        CheckBox checkBoxDontShowAgain = view.findViewById(R.id.cb_never_show_again);
        // Every toggle of the checkbox immediately writes EXIT_APP_SEL, so the choice sticks even
        // if the user then picks No.
        checkBoxDontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.pelranor.local.weather.report.weather.radar.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("EXIT_APP_SEL", enable);
                editor.apply();
            }
        });

        alert.setView(view);
        alert.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 150 ms delay lets the dialog dismiss before the activity finishes.
                exitDialog.dismiss();
                finishDelayed();
            }
        });
        alert.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = alert.create();
        exitDialog.show();
    }

    public void showGiftAd() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            // A loaded ad is shown at once; otherwise a new load starts, and the button reappears
            // only when that load succeeds.
            if (AdViewHolder.giftInterstitial != null && AdViewHolder.giftInterstitial.isLoaded()) {
                AdViewHolder.giftInterstitial.show();
            } else {
                loadGiftAd();
            }
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    public void toggleDrawer() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Same back-stack handling as handleBack but without the ad. Because popBackStack is
            // asynchronous, a count above 1 means another fragment will remain, so the back icon
            // stays; otherwise the home state returns.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeIcon.setBackgroundResource(cachedBackgroundRes);
                WeatherUtils.toggleKeyboard(MainActivity.this, false);
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();

                    setTitleText(currentTitle);
                    setTitleRowsBlocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // With nothing to pop, the menu button opens or closes the drawer.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

        // Position 0 opens the city list with request code 110 when there is a network, otherwise
        // the network dialog; position 1 moves the pager to page 1.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Same as the drawer's first item but without the network check.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setTitleRowsBlocked(boolean blocked) {
        // Passing true makes the location and title rows unclickable, and
        // false makes them clickable. handleBack and toggleDrawer pass false to restore them.
        if (blocked == true) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }

    }


    /**
     * Keeps exactly one ad entry at the end when the list had at most one. The first ad entry
     * found is moved to the end; if none exists, a new one with the advertisement label is
     * appended. Example: [A, ad, B] becomes [A, B, ad], and [A, B] becomes [A, B, new ad]. A null
     * argument only creates a local list, so the caller sees no change.
     */
    private void ensureAdViewItem(ArrayList<Address> addresses) {
        Address adView = null;
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            for (int pos = 0; pos < addresses.size(); pos++) {
                Address object = addresses.get(pos);
                if (object.isAdView()) {
                    addresses.remove(pos);
                    adView = object;
                    break;
                }
            }
            if (adView != null) {
                addresses.add(adView);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @Override
    public void onLockStateChanged(boolean isLocked, String fromWhere) {

        // Mirrors the lock state on the home button; this is the LockStateListener callback the
        // drawer receives through setLockStateListener.
        if (isLocked) {
            lockButton.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockButton.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Opens RadarActivity with request code 888 for the page on screen. The adapter maps the pager
     * position to a list index, and an empty list is reloaded first. An address without a location
     * gets coordinates (0, 0). If the index is the last entry or an ad, the first address is used
     * when the list has at least two entries. Any failure is logged and nothing opens.
     */
    public void openRadarActivity() {

        if (pagerAdapter != null) {
            int realPos = 0;
            try {
                realPos = pagerAdapter.getRealPosition(pager.getCurrentItem());
                if (addresses != null) {
                    if (addresses.size() == 0) {
                        List<Address> addrList = ApplicationModules.getAddressList(getContextSelf());
                        addresses.clear();
                        addresses.addAll(addrList);
                        ensureAdViewItem(addresses);

                    }
                }
                Address address = addresses.get(realPos);

                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0, 0);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                }
                Address selected = address;
                String addressName = "";
                try {
                    addressName = addresses.get(realPos).getFormatted_address();
                    if (realPos == addresses.size() - 1 || address.isAdView()) {
                        if (addresses.size() < 2) {
                            selected = address;
                            addressName = addresses.get(0).getFormatted_address();
                        } else {
                            selected = addresses.get(0);
                            addressName = addresses.get(0).getFormatted_address();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getContextSelf(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", addressName);
                intent.putExtra("ADDRESS_LAT", selected.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", selected.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Runs from onResume after the network changed during a pause. With a connection it closes the
     * network dialog and either requests an IP location or rebuilds the pager from storage; only
     * then is networkChanged cleared. Without one it just drops the progress dialog.
     */
    private void reloadOnNetworkRestored() {
        boolean connected = false;
        try {
            connected = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception e) {
        }
        if (connected) {
            if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                locationAlertDialog.dismiss();
            }
            boolean locPref = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            if (ApplicationModules.getCurrentAddress(getContextSelf()) == null && locPref) {
                requestLocation(true);
            } else {
                updateAddresses(new ArrayList<Address>(ApplicationModules.getAddressList(getContextSelf())));
            }
            networkChanged = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * Sets the toggle icon from key_auto_change_bg, which defaults to true. When the preference is
     * on, the current page redraws its background if it is a WeatherHomeFragment. When it is off,
     * the plain blue colour is loaded. The drawer is always told to refresh its own toggle.
     */
    public void updateAutoChangeBg() {
        if (autoChangeBgButton != null) {
            if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getItem(pager.getCurrentItem()) instanceof WeatherHomeFragment) {
                    try {
                        ((WeatherHomeFragment) pagerAdapter.getItem(pager.getCurrentItem())).refreshHeaderIcon();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                autoChangeBgButton.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.loadImage(this, R.color.blue_background_2, homeIcon);
            }
        }
        if (navigationDrawer != null) {
            navigationDrawer.refreshAutoChangeBg();
        }
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, this);
        updateAutoChangeBg();
    }

    public int getCachedBackgroundRes() {
        return cachedBackgroundRes;
    }


    FrameLayout progressLoading;


    private void loadOpenAppAd() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContextSelf())) {
            // A failed load clears openAppAd, which is how the splash timer learns that no ad is
            // coming. Opening the ad may show the exit dialog underneath it, for the exit flow.
            // Closing the ad after the splash hides the loading view and continues startup.
            openAppAd = AdManager.createOpenAppInterstitial(this.getContextSelf(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    openAppAd = null;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (showExitOnAdOpen) {
                        showExitOnAdOpen = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (finishOnAdClosed) {
                        finishOnAdClosed = false;
                        progressLoading.setVisibility(View.GONE);
                        onSplashFinished();
                    }
                }
            });
        }
    }

    /**
     * When true, showOpenAppAdOrHome skips the open-app ad even if it is loaded.
     */
    public volatile boolean adBlocked = false;
    /**
     * Set when a full-screen ad has been shown; showExitFlow then skips the open-app ad.
     */
    private volatile boolean interstitialShown = false;

    /**
     * Set just before the open-app ad is shown from the splash, so onAdClosed continues startup
     * only for that showing and not for the exit-flow showing.
     */
    private volatile boolean finishOnAdClosed = false;

    /**
     * Either shows the loaded open-app ad and leaves the rest of startup to onAdClosed, or runs
     * onSplashFinished now. In both cases the splash overlay is hidden.
     */
    private void showOpenAppAdOrHome() {
        if (!adBlocked && openAppAd != null && openAppAd.isLoaded()) {
            finishOnAdClosed = true;
            openAppAd.show();
        } else {
            onSplashFinished();
            progressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        // Total wait: 2000 ms with the logging flag on, 2000 + 5000 = 7000 ms with it off. The
        // timer ticks every 100 ms.
        long length = splashDuration + (RadarFlags.enableLogging ? 0 : 5000L);
        splashTimer = new CountDownTimer(length,
                100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while the open-app ad exists but cannot be shown yet
                boolean waiting = openAppAd != null
                        && (openAppAd == null || !openAppAd.isLoaded() || !BaseApplication.isEnabled());
                // Trace with the logging flag off: if the ad has failed or was never created,
                // openAppAd is null and the first tick ends the splash. While the ad is still
                // loading, the splash overlay hides once 2000 ms have passed, but waiting
                // continues until the ad loads or onFinish at 7000 ms.
                if (waiting) {
                    if (length - millisUntilFinished >= splashDuration) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }
                // Cancelling before handing off stops onFinish from calling showOpenAppAdOrHome a
                // second time.
                splashTimer.cancel();
                showOpenAppAdOrHome();
            }

            @Override
            public void onFinish() {
                showOpenAppAdOrHome();
            }
        };
        splashTimer.start();
    }

    public void showExitFlow() {
        // The open-app ad is reused as an exit ad only if no full-screen ad was shown this
        // session. The exit dialog then opens underneath it from onAdOpened; otherwise the dialog
        // opens directly.
        if (openAppAd != null && openAppAd.isLoaded() && !interstitialShown) {
            showExitOnAdOpen = true;
            openAppAd.show();
        } else {
            showExitDialog();
        }
    }


    private void onSplashFinished() {
        // Repeats the location startup from onCreate once the splash ends. When no network is
        // available, only the lock service and the settings extra are handled.
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContextSelf())) {
                if (!isGpsProviderEnabled() && gpsPromptPending) {
                    gpsPromptPending = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContextSelf());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContextSelf());
            }
        }
        initLockScreen();
        checkOpenSettingsExtra();
        // The pro prompt is scheduled only with the logging flag off.
        if (!RadarFlags.enableLogging)
            scheduleProDialog();
    }

    public void checkOpenSettingsExtra() {
        // The flag stays set once seen, so any later call opens the drawer again. The 200 ms delay
        // gives the drawer time to be laid out before toggleDrawer opens it.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                toggleDrawer();
            }
        }, 200);
    }

    private MaterialDialog overlayDialog;

    /**
     * Does nothing when weather news is off or the overlay permission is already granted, and
     * never stacks a second dialog. After two cancels, a call with skipOnCancel turns weather news
     * off instead of asking again. Trace: cancel counts 0 and 1 show the dialog; at count 2 with
     * skipOnCancel the feature is disabled.
     */
    public void showOverlayPermissionDialog(boolean skipOnCancel) {
        if (!WeatherNewsHelper.isWeatherNewsEnabled(getContextSelf())) {
            return;
        }
        if (!WeatherUtils.canDrawOverlays(this)) {
            if (overlayDialog != null && overlayDialog.isShowing())
                return;
            if (shouldSkipOverlayDialog() && skipOnCancel) {
                WeatherNewsHelper.setWeatherNewsEnabled(getContextSelf(), false);
                return;
            }
            overlayDialog = new MaterialDialog.Builder(getContextSelf())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel)
                    .onNegative((dialog, which) -> incrementOverlayCancel())
                    .positiveText(R.string.lbl_grant)
                    .onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this))
                    .build();
            overlayDialog.show();
        }
    }

    private boolean shouldSkipOverlayDialog() {
        // Cancel count kept in SharedPreference; 2 or more means the user has already declined
        // twice.
        int count = SharedPreference.getInt(this, "com.pelranor.local.weather.report.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    private void incrementOverlayCancel() {
        // Adds one to the stored count each time the dialog is cancelled; nothing in this class
        // resets it.
        int count = SharedPreference.getInt(this, "com.pelranor.local.weather.report.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.pelranor.local.weather.report.weather.radarCOUNT_CANCEL_OVERLAY_PERMISSION", count + 1);
    }
}
