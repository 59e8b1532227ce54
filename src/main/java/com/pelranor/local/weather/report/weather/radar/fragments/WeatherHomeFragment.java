/*
 * Shows the weather page for one saved address inside the main activity's pager: current
 * conditions, a sun arc, 25 hourly and several daily forecasts with charts, and for the first four
 * pages a live radar WebView. Data goes from updateAddress to CachedWeatherTask, which reads the
 * local store by a "lat,lng" key and applies it if it is at most 30 minutes old. Older or missing
 * data goes through loadWeatherByLocation to LocationWeatherTask, which re-reads the store with a
 * 15-minute limit and otherwise calls WeatherDataLoader. A successful response comes back in
 * onSuccess, is parsed and stored by WeatherFetchTask, and is drawn by applyWeather, which also
 * starts the radar load. Unit and time-format changes redraw the already loaded data through the
 * shared fields currently, dailyToday, hourlyList, dailyList and utcOffset.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.adapters.BarChartAdapter;
import com.pelranor.local.weather.report.weather.radar.adapters.DailyAdapter;
import com.pelranor.local.weather.report.weather.radar.adapters.HourlyRainAdapter;
import com.pelranor.local.weather.report.weather.radar.custom.SuperscriptValueFormatter;
import com.pelranor.local.weather.report.weather.radar.custom.view.CircularSeekBar;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.Preference;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.BarChartItem;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.Currently;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataDay;
import com.pelranor.local.weather.report.weather.radar.models.weather.DataHour;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.util.DateUtils;
import com.pelranor.local.weather.report.weather.radar.util.StoreHelper;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.units.RadarTypeUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.weather.AddressItemListener;
import com.pelranor.local.weather.report.weather.radar.weather.ClickCallback;
import com.pelranor.local.weather.report.weather.radar.weather.ItemTouchListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own swipe-refresh listener, click listener and the callback target for the
 * hourly and daily adapters (AddressItemListener, ClickCallback, ItemTouchListener). The network
 * loader also reports back to it through onSuccess, onError and onErrorResponse.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AddressItemListener, ClickCallback, ItemTouchListener {

    /**
     * Runs after a network response arrives. It parses the JSON off the main thread, stamps the
     * result with the address text and the current time, and saves it under the "lat,lng" key. It
     * then applies the result on the main thread. The Boolean result is always true, and
     * onPostExecute decides only by whether cachedEntity is set.
     */
    private class WeatherFetchTask
            extends AsyncTask<String, Void, Boolean> {

        private String json;
        /**
         * Stays null when parsing fails. In that case nothing is stored or drawn, but the refresh
         * spinner still stops and the activity is still told loading finished.
         */
        private WeatherEntity cachedEntity = null;

        WeatherFetchTask(String json) { this.json = json; }

        protected Boolean doInBackground(String... params) {
            cachedEntity = WeatherUtils.parseWeather(json);
            if (cachedEntity != null) {
                cachedEntity.setAddressFormatted(address.getFormatted_address());
                // The stored time of this fetch is what CachedWeatherTask and LocationWeatherTask
                // compare with the clock for their 30-minute and 15-minute freshness limits.
                cachedEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        // The key is built the same way as in loadWeatherByLocation and
                        // updateAddress, from the two doubles joined by a comma, for example
                        // 48.85,2.35 gives "48.85,2.35". Cache reads find this entry only while
                        // all three spellings stay identical.
                        String key = address.getGeometry().getLocation().getLat()
                                + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), key, cachedEntity);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                // Called only when parsing produced an entity, so a failed parse does not refresh
                // widgets.
                WeatherUtils.refreshWidgetsPeriodically(getContext());
            }
            return true;
        }

        /**
         * Runs on the main thread, so applyWeather may touch views here. Stopping the spinner and
         * notifying the activity happen whether or not parsing succeeded.
         */
        protected void onPostExecute(Boolean result) {
            if (cachedEntity != null) {
                applyWeather(cachedEntity);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.notifyDataLoaded(true);
        }
    }

    /**
     * The first step after an address is set. It reads the stored entity for cityKey in the
     * background. On the main thread, missing data or data older than 1,800,000 ms (30 minutes)
     * starts loadWeatherByLocation; anything newer is drawn directly. For example, data 20 minutes
     * old is shown at once, and data 40 minutes old goes on to the location task.
     */
    private class CachedWeatherTask
            extends AsyncTask<String, Void, WeatherEntity> {

        private Context contextRef;
        private String cityKey;

        public CachedWeatherTask(Context ctx, String key) {
            contextRef = ctx;
            cityKey = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // The read uses the fragment's current context, not the stored contextRef.
            return ApplicationModules.getInstants().getWeatherData(getContext(), cityKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            if (data != null) {
                // The background is set from the cached icon before the age check, so even stale
                // data colours the header while a fresh load runs.
                mainActivity.setBackgroundForCurrent(WeatherUtils.getBackgroundRes(data.getCurrently().getIcon()));
                if (System.currentTimeMillis() - data.getUpdatedTime() > 1800000L) {
                    loadWeatherByLocation();
                } else {
                    applyWeather(data);
                }
            } else {
                loadWeatherByLocation();
            }
        }
    }

    /**
     * The second step, also reached from pull-to-refresh. It re-reads the store with a stricter
     * 900,000 ms (15 minute) limit and only asks the network when that fails. The constructor
     * takes longitude before latitude, the reverse of the request call made later.
     */
    private class LocationWeatherTask
            extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;

        double longitude, latitude;

        public LocationWeatherTask(Context ctx, String cityKey, double longi, double lati) {
            context = ctx; locationKey = cityKey;
            longitude = longi; latitude = lati;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity data) {
            // Fresh data is drawn only if nothing is on screen yet. A pull-to-refresh within 15
            // minutes of the last fetch keeps the current view and just stops the spinner.
            if (data != null && (System.currentTimeMillis() - data.getUpdatedTime() < 900000L)) {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(Long.valueOf(data.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                if (weatherEntity == null) applyWeather(data);
                swipeRefresh.setRefreshing(false);
                mainActivity.notifyDataLoaded(true);
            } else {
                // No network and no fresh data: the default background is set and a toast is
                // shown, and the screen keeps whatever it showed before.
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showProgress(context, context.getString(R.string.alert_loading_data));
                    // The request result arrives later through onSuccess or onError. Both of
                    // those dismiss the progress dialog opened on the line above.
                    weatherRequest.getWeatherData(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundForCurrent(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    /**
     * Static, so every page shares these texts. onCreateView overwrites them from string resources
     * with the placeholder removed, and applyWeather picks one of them for the precipitation
     * label.
     */
    public static String chanceOfRainLabel = "Chance of Rain";
    public static String chanceOfSnowLabel = "Chance of Snow";
    /**
     * Static and shared by all pages. loadRadarMap only records coordinates here on the first call
     * in the process and returns without loading. Every later call, on any page, performs the
     * load.
     */
    static String radarCoordinates;

    private static final String ARG_LOAD = "Load";
    private static final String ARG_ADDRESS = "Address";

    /**
     * Each of these is kept so that starting a new load first cancels the previous task of the
     * same kind.
     */
    LocationWeatherTask locationWeatherTask;
    CachedWeatherTask cachedWeatherTask;
    private WeatherFetchTask weatherTask;

    /**
     * Set in onDestroy.
     */
    private boolean destroyed = false;
    private View rootView;
    private ImageView ivPrecipType;
    private TextView tvHour;
    private TextView tvTemperature;
    private TextView tvMaxTemperature;
    private TextView tvMinTemperature;
    private TextView tvWindSpeed;
    private TextView tvWind;
    private TextView tvSummary;
    private TextView tvHumidity;
    private TextView tvHumidityBottom;
    private TextView tvDate;
    private TextView tvPrecipitation;
    private TextView tvPrecipProbability;
    private TextView tvApparentTemperature;
    private TextView tvSunrise;
    private TextView tvSunset;
    private TextView tvDewPoint;
    private TextView tvUvIndex;
    private TextView tvTypeTemperature;
    private TextView tvTypeTime;
    private TextView tvPressure;
    private TextView tvCloudCover;
    private TextView tvSpeed;
    private ImageView ivRateHome;
    private ImageView ivShareHome;
    private ImageView ivWeatherHome;
    private LinearLayout nativeHomeLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeAdLayout;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout websiteLayout;
    private LinearLayout adBottomLayout;
    private LinearLayout nativeAdBottomLayout;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    private RecyclerView rvDay;
    private RecyclerView rvHour;
    private ScrollView scrollWeather;
    private ScrollView scrollAds;
    /**
     * Replaced by the serialized argument in onCreateView and by updateAddress. Its geometry
     * supplies the cache key and the request coordinates.
     */
    private Address address = new Address();
    private WeatherDataLoader weatherRequest;
    /**
     * These hold the last applied weather so that unit and time-format handlers can redraw without
     * a new load. They start as empty objects and stay so until applyWeather runs.
     */
    private Currently currently = new Currently();
    private String timezone;
    private DataDay dailyToday = new DataDay();
    /**
     * Null until the first applyWeather. loadRadarMap and showDailyBars return early while it is
     * null, and LocationWeatherTask draws cached data only while it is null.
     */
    private WeatherEntity weatherEntity;
    private ArrayList<DataHour> hourlyList = new ArrayList<>();
    private ArrayList<DataDay> dailyList = new ArrayList<>();
    private HourlyRainAdapter hourlyAdapter;
    TextView preciProbabilityLabel;
    private DailyAdapter dailyAdapter;
    /**
     * Set by updateAddress. When true, applyWeather writes each applied entity to preferences and
     * replaces utcOffset with the device's own offset.
     */
    private boolean saveToDatabase;
    /**
     * Offset from UTC in milliseconds, used by every date format call here. For example, an entity
     * offset of "5.5" becomes 5.5 × 3,600,000 = 19,800,000.
     */
    private int utcOffset = 0;
    private LinearLayout locationLayout;

    private TextView tvSunrise_top;
    private TextView tvSunset_sunset_top;
    private TextView tvMinTemperature_top;
    private TextView tvMaxTemperature_top;
    private TextView tvCurrentTempUnitSymbol_top;
    private TextView tvCurrentTime_top;
    private CircularSeekBar sunProgress;
    private TextView tvWindSpeed_top;

    private Handler handler;
    private WebView radarWebView;
    /**
     * radarLoading is true from the start of a WebView load until it finishes or times out, and
     * radarLoaded becomes true once a page finishes. Callers only start a load when both are
     * false, so one page never runs two radar loads at once.
     */
    private boolean radarLoading = false;
    private boolean radarLoaded = false;
    private TextView radarOverlayText;
    private ProgressBar radarProgressBar;
    private ImageView fakeRadarImage;

    private LinearLayout radarBackgroundLayout;
    private TextView radarTitle;
    private FrameLayout radarMapFrame;
    private LinearLayout radarAddressLayout;
    private ImageView radarAddressButton;
    private ImageView mapTypeSwitch;

    private LineChart hourlyChart;
    private RecyclerView rvChartDaily;

    /**
     * These visibility flags are written only by setUserVisibleHint.
     */
    private boolean visibilityChanged = false;

    /**
     * Position of this page among the saved addresses. Pages at index 4 and above never load the
     * radar WebView.
     */
    int addressIndex = 0;

    private boolean visibleHintSeen = false;
    private boolean hiddenHintSeen = false;
    /**
     * radarDisabled is set in bindViews on KitKat devices and stops every radar load for this
     * fragment.
     */
    boolean radarPending = false;
    boolean radarRetry = false;
    boolean radarDisabled = false;

    // Gives up on the radar page if it has not finished loading in time
    private Runnable radarTimeoutRunnable = new Runnable() {
        // Posted by scheduleRadarTimeout and cancelled by onPageFinished. It acts only if the page
        // is still loading and the WebView still exists.
        @Override
        public void run() {
            if (!radarLoaded && radarLoading && radarWebView != null) {
                radarLoading = false;
                radarLoaded = false;
                radarWebView.stopLoading();
                // The WebView is cleared, detached and destroyed, and the reference dropped, so
                // onResume, onPause and onDestroy skip it; the next loadRadarMap builds a new one.
                radarWebView.clearCache(true);
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                radarWebView = null;
                // The static placeholder image stands in for the map once the WebView is gone.
                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The address, the save flag and the page index travel in the argument bundle. Note that
     * onCreateView reads back only the address and the index, not the ARG_LOAD flag.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean isSave, int addressIndex) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOAD, isSave);
        args.putSerializable(ARG_ADDRESS, address);
        // Stored under "IsPageCount" and read under the same key in onCreateView as addressIndex.
        args.putInt("IsPageCount", addressIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must run before anything below, because the following lines use radarMapFrame,
        // radarTitle and radarBackgroundLayout, which bindViews assigns.
        bindViews();

        List addresses = Preference.getAddressList(getContext());
        // With more than three saved addresses the activity's add-location row is hidden; with
        // three or fewer, or with no list, it is shown. updateAddress repeats this check.
        if (addresses != null && addresses.size() > 3) {
            mainActivity.findViewById(R.id.llLocation).setVisibility(View.GONE);
        } else {
            mainActivity.findViewById(R.id.llLocation).setVisibility(View.VISIBLE);
        }
        // getArguments must have been set through newInstance; a fragment built another way has no
        // bundle here.
        address = (Address) getArguments().getSerializable(ARG_ADDRESS);
        addressIndex = getArguments().getInt("IsPageCount");
        // Pages at index 4 and above get a text-only radar link instead of a live map. The
        // matching addressIndex < 4 checks skip loading the WebView for them.
        if (addressIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarTitle.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(10, 20, 10, 20);
                radarBackgroundLayout.setLayoutParams(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The loader keeps this fragment as its callback, so responses arrive in onSuccess and
        // onError below.
        weatherRequest = new WeatherDataLoader(this);

        TextView labelChanceOfRain = rootView.findViewById(R.id.tvRainChanceExplain);
        TextView labelChanceOfSnow = rootView.findViewById(R.id.tvSnowChanceExplain);
        // The resource text may contain a "{rain}" or "{snow}" placeholder, which is removed so
        // the label stands alone. The cleaned text is also kept in the static fields for
        // applyWeather.
        chanceOfRainLabel = getString(R.string.ChanceRain);
        chanceOfSnowLabel = getString(R.string.ChanceSnow);

        if (chanceOfRainLabel != null && labelChanceOfRain != null) {
            chanceOfRainLabel = chanceOfRainLabel.replace("{rain}", "");
            labelChanceOfRain.setText(chanceOfRainLabel);
        }
        if (chanceOfSnowLabel != null & labelChanceOfSnow != null) {
            chanceOfSnowLabel = chanceOfSnowLabel.replace("{snow}", "");
            labelChanceOfSnow.setText(chanceOfSnowLabel);
        }

        return rootView;
    }

    /**
     * Called by the owner to point this page at an address. Ad pages show two native ads instead
     * of weather. Weather pages cancel any earlier cache task and start a new CachedWeatherTask,
     * which leads to drawing or loading. The saveToDatabase flag set here affects every later
     * applyWeather.
     */
    public void updateAddress(Address address, boolean saveToDatabase) {
        this.address = address;
        this.saveToDatabase = saveToDatabase;
        boolean isAdViews = this.address.isAdView();
        assert mainActivity != null;

        List addresses = Preference.getAddressList(getContext());
        if (addresses != null && addresses.size() > 3) {
            mainActivity.findViewById(R.id.llLocation).setVisibility(View.GONE);
        } else {
            mainActivity.findViewById(R.id.llLocation).setVisibility(View.VISIBLE);
        }

        // The device-location entry may have no text yet, so the current-location string is used
        // as both the stored name and the title.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address()
                .isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        mainActivity.setTitleText(this.address.getFormatted_address());
        if (isAdViews) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdManager.showAdInContainer(adsTwoLayout, AdViewHolder.secondNativeAd);
            AdManager.showAdInContainer(nativeHomeLayout, AdViewHolder.homeNativeAd);
            scrollAds.fullScroll(View.FOCUS_UP);

        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollWeather.fullScroll(View.FOCUS_UP);
            // An address without geometry starts no load, and the page keeps its earlier content.
            if (this.address != null && this.address.getGeometry() != null) {
                // Same "lat,lng" key as WeatherFetchTask uses when storing, so a fetch made
                // earlier for this address is found here.
                String keyCache = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                cachedWeatherTask = new CachedWeatherTask(getContext(), keyCache);
                cachedWeatherTask.execute("");
            }
        }
    }

    /**
     * Only acts when ads are switched on in RadarFlags and the device is online. An ad page
     * switches to the two-ad layout, and a weather page fills only the bottom ad slot.
     */
    public void showAdView() {
        if (RadarFlags.enableAds && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdManager.showAdInContainer(nativeHomeLayout, AdViewHolder.homeNativeAd);
                AdManager.showAdInContainer(adsTwoLayout, AdViewHolder.secondNativeAd);
                scrollAds.fullScroll(View.FOCUS_UP);
            } else {
                AdManager.showAdInContainer(adBottomLayout, AdViewHolder.secondNativeAd);
            }
        }
    }

    /**
     * Without coordinates it returns silently, which leaves the refresh spinner in whatever state
     * the caller set.
     */
    private void loadWeatherByLocation() {
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
        try {
            // Cancelling the previous task before starting another keeps rapid refreshes from
            // applying results out of order.
            if (locationWeatherTask != null) {
                locationWeatherTask.cancel(true);
            }
            String key = latitude + "," + longitude;
            // Longitude is passed before latitude to match the constructor's parameter order.
            locationWeatherTask = new LocationWeatherTask(getContext(), key, longitude, latitude);
            locationWeatherTask.execute("");
        } catch (Exception e) {
        }
    }

    /**
     * Pull-to-refresh starts the cache-or-network path. The activity is told loading finished
     * right away; the spinner is stopped later by the task or by the network callbacks.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadWeatherByLocation();
        mainActivity.notifyDataLoaded(true);
    }

    /**
     * Looks up every view once, wires the click handlers, sets the default visibilities and adds
     * the scroll rules that tie pull-to-refresh to the top of the page. onCreateView calls it
     * before any data arrives.
     */
    public void bindViews() {
        locationLayout = rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        adBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = rootView.findViewById(R.id.ll_website);
        radarAddressLayout = rootView.findViewById(R.id.web_radar_address);
        radarBackgroundLayout = rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = rootView.findViewById(R.id.fr_radar_map);
        radarTitle = rootView.findViewById(R.id.tv_radar);
        // On KitKat the radar block is hidden and radarDisabled blocks every later loadRadarMap
        // call for this fragment.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBackgroundLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = rootView.findViewById(R.id.progress_bar_radar);

        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        rvChartDaily = rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollWeather = rootView.findViewById(R.id.scrollWeather);
        scrollAds = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        tvTypeTime = rootView.findViewById(R.id.tv_type_time);
        tvDate = rootView.findViewById(R.id.tvDate);
        tvHour = rootView.findViewById(R.id.tvHour);
        tvTemperature = rootView.findViewById(R.id.tvTemperature);
        tvTypeTemperature = rootView.findViewById(R.id.tvTypeTemperature);
        tvMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        tvWindSpeed = rootView.findViewById(R.id.tvWindSpeed);
        tvWind = rootView.findViewById(R.id.tvWind);
        tvSpeed = rootView.findViewById(R.id.tvSpeed);
        tvSummary = rootView.findViewById(R.id.tvSummary);
        ivPrecipType = rootView.findViewById(R.id.ivPrecipType);
        ivRateHome = rootView.findViewById(R.id.iv_rate_home);
        ivShareHome = rootView.findViewById(R.id.iv_share_home);
        tvHumidity = rootView.findViewById(R.id.tvHumidity);
        tvHumidityBottom = rootView.findViewById(R.id.tvHumidity_bot);
        tvPrecipitation = rootView.findViewById(R.id.tvPrecipitation);
        tvUvIndex = rootView.findViewById(R.id.tvUvIndex);
        tvPrecipProbability = rootView.findViewById(R.id.tvPreciProbability);
        tvApparentTemperature = rootView.findViewById(R.id.tvWillHome);
        tvSunrise = rootView.findViewById(R.id.tvSunrise);
        tvDewPoint = rootView.findViewById(R.id.tvDewPoint);
        mapTypeSwitch = rootView.findViewById(R.id.switch_map_type);
        TextView tvDewPoint_text = rootView.findViewById(R.id.lbDewPoint);
        tvDewPoint_text.setText(getContext().getString(R.string.DewPoint) + ":");
        tvCloudCover = rootView.findViewById(R.id.tvCloudCover);
        tvPressure = rootView.findViewById(R.id.tvPressure);
        tvSunset = rootView.findViewById(R.id.tvSunset);
        ivWeatherHome = rootView.findViewById(R.id.ivWeatherHome);
        rvDay = rootView.findViewById(R.id.rvDay);
        rvHour = rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = rootView.findViewById(R.id.llMoreDay);

        tvSunrise_top = rootView.findViewById(R.id.tv_sunrise_top);
        tvSunset_sunset_top = rootView.findViewById(R.id.tv_sunset_top);
        tvMinTemperature_top = rootView.findViewById(R.id.min_temp_top);
        tvMaxTemperature_top = rootView.findViewById(R.id.max_temp_top);
        tvCurrentTempUnitSymbol_top = rootView.findViewById(R.id.current_temp_unit_symbol);
        tvCurrentTime_top = rootView.findViewById(R.id.current_time_top);
        sunProgress = rootView.findViewById(R.id.sun_progress);
        tvWindSpeed_top = rootView.findViewById(R.id.wind_speed);

        // Keeps the parent layout square: its height follows its measured width
        final FrameLayout fr = rootView.findViewById(R.id.layout_parent);
        // The listener removes itself on the first layout pass, so the height is set once from the
        // width measured then and is not recomputed on later layouts.
        fr.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fr.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = fr.getMeasuredWidth();
                fr.getMeasuredHeight();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fr.getLayoutParams();
                layoutParams.height = width;
                fr.setLayoutParams(layoutParams);
            }
        });

        // The ad slots start hidden. showAdView and updateAddress fill them later.
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adBottomLayout.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        // These views share the fragment's onClick switch. Views whose ids have no case there,
        // such as the two lists, do nothing on click.
        radarBackgroundLayout.setOnClickListener(this);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        rvHour.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        rvDay.setOnClickListener(this);
        radarTitle.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        scrollWeather.fullScroll(View.FOCUS_UP);
        scrollAds.fullScroll(View.FOCUS_UP);
        // Touches on the weather scroll view let the refresh layout see the gesture. applyWeather
        // later replaces this listener.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only while the page is scrolled fully to the top, so a
        // downward drag in the middle of the page scrolls instead of refreshing.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollWeather.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        ivShareHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreHelper.shareApp(getActivity());
            }
        });

        ivRateHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreHelper.rateApp(getContext());
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The site path ends with the device language code, for example "de" on a German
                // device.
                String current_language = Locale.getDefault().getLanguage();
                String url = "http://site.example/" + current_language;
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openURL);
            }
        });
    }

    /**
     * The hourly chart gets 16 dp side margins with 12-hour labels and 7 dp with 24-hour labels,
     * which matches the wider 60 dp and narrower 50 dp hour cells set in showHourlyForecast.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTwelveHourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Dismisses the progress dialog LocationWeatherTask opened, then hands weather JSON to a fresh
     * WeatherFetchTask, cancelling one still running. Other request types pass straight on to the
     * base class.
     */
    @Override
    public void onSuccess(RequestType requestType, String json, String extra) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(json);
            weatherTask.execute("");
        }
        super.onSuccess(requestType, json, extra);
    }

    /**
     * Draws one entity into every view on the page, keeps it in the shared fields, and at the end
     * starts the radar load if this page allows one. Times in the entity are seconds and are
     * multiplied by 1000 before formatting.
     */
    private void applyWeather(WeatherEntity entity) {

        // This write happens before the null check, so with saveToDatabase set a null entity is
        // also passed to the preference store.
        if (saveToDatabase) {
            PreferenceHelper.saveObjectSPR(entity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (entity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        weatherEntity = entity;
        try {
            // A non-numeric offset leaves utcOffset at its previous value, or 0 on first use.
            utcOffset = (int) (Float.parseFloat(entity.getOffset()) * 3600000F);
        } catch (NumberFormatException ex) {
        }

        scrollWeather.fullScroll(View.FOCUS_UP);
        scrollAds.fullScroll(View.FOCUS_UP);

        currently = entity.getCurrently();
        timezone = entity.getTimezone();
        // For the saved home address the device's own offset replaces the entity's. For example, a
        // device at UTC+1 during daylight time gives 3,600,000 + 3,600,000 = 7,200,000 ms, which
        // is then saved under KEY_HOME_ADDRESS_OFFSET.
        if (saveToDatabase) {
            int globalOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                globalOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (utcOffset != globalOffset) {
                utcOffset = globalOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", utcOffset, getContext());
        }

        tvDate.setText(DateUtils.formatDateWithPattern(currently.getTime() * 1000L, utcOffset, "EEE", getContext()) + " "
                + DateUtils.formatLongDate(currently.getTime() * 1000L, utcOffset, getContext()));

        tvHour.setText(DateUtils.formatDateTime(currently.getTime() * 1000L, utcOffset, "HH:mm"));
        tvCurrentTime_top.setText(DateUtils.formatDateTime(currently.getTime() * 1000L, utcOffset, "HH:mm"));

        tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        tvSummary.setSelected(true);
        hourlyList = entity.getHourly().getData();
        dailyList = entity.getDaily().getData();
        // Index 0 of the daily list is taken as today. Min and max temperature, pressure, sunrise
        // and sunset for the header all come from it.
        dailyToday = dailyList.get(0);

        if (!isTwelveHourFormat()) {
            String sunriseString = DateUtils.formatDateTime(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "HH:mm");
            String sunsetString = DateUtils.formatDateTime(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "HH:mm");
            tvSunrise.setText(sunriseString);
            tvSunset.setText(sunsetString);
            tvSunrise_top.setText(sunriseString);
            tvSunset_sunset_top.setText(sunsetString);
        } else {
            // Dots are removed from the am/pm marker, for example "6:12 a.m." becomes "6:12 am".
            // The top copies are also upper-cased to "AM"/"PM".
            String sunriseString = DateUtils.formatDateTime(entity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "hh:mm a").replaceAll("\\.", "");
            String sunsetString = DateUtils.formatDateTime(entity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "hh:mm a").replaceAll("\\.", "");
            tvSunrise.setText(sunriseString);
            tvSunset.setText(sunsetString);
            tvSunrise_top.setText(sunriseString.toUpperCase());
            tvSunset_sunset_top.setText(sunsetString.toUpperCase());
        }

        updateClock();

        // Stored temperatures are shown as-is in Fahrenheit mode and converted for Celsius. Both
        // branches round to whole degrees.
        if (isFahrenheit()) {
            String tempUnit = "\u00B0" + getContext().getString(R.string.F);
            tvTemperature.setText("" + Math.round(currently.getTemperature()));
            tvCurrentTempUnitSymbol_top.setText(tempUnit);
            tvMinTemperature_top.setText(Math.round(dailyToday.getTemperatureMin()) + "\u00B0");
            tvMaxTemperature_top.setText(Math.round(dailyToday.getTemperatureMax()) + "\u00B0");
        } else {
            String tempUnit = "\u00B0" + getContext().getString(R.string.C);
            tvTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            tvCurrentTempUnitSymbol_top.setText(tempUnit);
            tvMinTemperature_top.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyToday.getTemperatureMin())) + "\u00B0");
            tvMaxTemperature_top.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dailyToday.getTemperatureMax())) + "\u00B0");
        }
        // Wind unit preference: 0 (the default) converts to km, 1 shows the stored value with the
        // MPH label, and any other value converts to metres per second.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            tvWindSpeed.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            tvWindSpeed_top.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            tvWindSpeed.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            tvWindSpeed_top.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            tvWindSpeed.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            tvWindSpeed_top.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }

        tvCloudCover.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        ivWeatherHome.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
        tvHumidity.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        tvHumidityBottom.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        // Pressure unit preference, default 1: 0 mmHg, 1 hPa, 2 atm, 3 mbar. The hPa and mbar
        // cases print the same rounded number, and any other value leaves the previous text in
        // place.
        int pressureSettingUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureSettingUnit == 0) {
            tvPressure.setText(WeatherUtils.formatMmHg(dailyToday.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureSettingUnit == 1) {
            tvPressure.setText(Math.round(dailyToday.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureSettingUnit == 2) {
            tvPressure.setText(WeatherUtils.formatAtm(dailyToday.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressureSettingUnit == 3) {
            tvPressure.setText(Math.round(dailyToday.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }

        if (isFahrenheit()) {
            tvApparentTemperature.setText("" + Math.round(currently.getApparentTemperature()));
            tvDewPoint.setText("" + Math.round(currently.getDewPoint()));
        } else {
            tvApparentTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            tvDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        }

        // Precipitation preference 0 (the default) converts to millimetres with up to six decimals
        // and no trailing zeros. Otherwise the stored inches are shown with four decimals.
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0) == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            tvPrecipitation.setText(df.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            tvPrecipitation.setText(String.format("%.4f", Double.valueOf(currently.getPrecipIntensity())) + getContext().getString(R.string.inch_str));
        }
        tvPrecipProbability.setText(Math.round(currently.getPrecipProbability() * 100.0) + "%");
        tvUvIndex.setText("" + currently.getUvIndex());

        preciProbabilityLabel = rootView.findViewById(R.id.lbPreciProbability);
        try {
            // A precipitation type of "snow", in any letter case, picks the snow label. Any other
            // type, or none, picks the rain label.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                preciProbabilityLabel.setText(chanceOfSnowLabel);
            } else {
                preciProbabilityLabel.setText(chanceOfRainLabel);
            }
        } catch (Exception ex) {
            if (preciProbabilityLabel != null) {
                preciProbabilityLabel.setText(R.string.precip_probability_str);
            }
        }

        // Both calls read the hourlyList, dailyList and utcOffset assigned above, so they must
        // follow those assignments.
        showHourlyForecast();
        showDailyForecast();
        tvWind.setText(WeatherUtils.getWindDirectionCode(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirection(currently.getWindBearing(), getContext());
        ivPrecipType.setImageResource(WeatherUtils.getMaxIconRes(currently.getIcon()));
        mainActivity.setBackgroundForCurrent(WeatherUtils.getBackgroundRes(currently.getIcon()));

        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // A view keeps only one touch listener, so this one replaces the one set just above. The
        // one in effect asks the refresh layout not to intercept touches that start on the weather
        // scroll view.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Each call adds another scroll listener on top of the one added in bindViews. They all
        // apply the same top-of-page rule.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollWeather.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Share of daylight already elapsed, shown on the sun arc
        DataDay today = dailyList.get(0);
        // Example: sunrise 1000 s and sunset 44200 s give a length of 43200. At time 22600 the
        // progress is (21600 × 100) / 43200 = 50. Before sunrise the value is negative and is
        // clamped to 0, and after sunset it is clamped to 100.
        int lengthTime = (int) (today.getSunsetTime() - today.getSunriseTime());
        int progress = (int) ((weatherEntity.getCurrently().getTime() - today.getSunriseTime()) * 100L / lengthTime);
        sunProgress.setMax(100);
        if (progress >= 0 && progress <= 100) {
            sunProgress.setProgress(progress);
        } else {
            if (progress > 100) sunProgress.setProgress(100);
            if (progress < 0) sunProgress.setProgress(0);
        }

        // The radar is tried after data is drawn because loadRadarMap needs weatherEntity for its
        // coordinates. Pages at index 4 or above, pages already loading or loaded, and disabled
        // devices skip it.
        if (addressIndex < 4 && !radarLoaded && !radarLoading) {
            try {
                if (!radarDisabled) {
                    loadRadarMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is null before the first radar load and after a timeout, so its pause and
        // resume are forwarded only while one exists.
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * Returns early when offline or before any weather is applied. Otherwise it builds a new
     * WebView in the radar container, replacing any earlier one, and loads the radar page for the
     * entity's coordinates with the chosen overlay. It starts the 15-second timeout before
     * loading, and onPageFinished later clears that timeout and hides the placeholder.
     */
    public void loadRadarMap() {
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null) {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
            return;
        }
        Log.d("showRadarMap", "showRadarMap");
        // The coordinates come from the entity's latitude and longitude strings. A non-numeric
        // value throws NumberFormatException, which the callers in applyWeather and
        // setUserVisibleHint catch and log.
        double latitude = Double.parseDouble(weatherEntity.getLatitude());
        double longitude = Double.parseDouble(weatherEntity.getLongitude());
        String keyCache = latitude + "," + longitude;
        // Only the first call in the process ends here. radarLoading stays false, so the next
        // applyWeather or visible hint on any page loads the map.
        if (radarCoordinates == null) {
            radarCoordinates = latitude + "," + longitude;
            return;
        }
        radarLoading = true;
        radarWebView = null;
        radarWebView = new WebView(getContext());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        radarWebView.setLayoutParams(layout);
        // Removing all views first keeps only the new WebView in the container.
        radarAddressLayout.removeAllViews();
        radarAddressLayout.addView(radarWebView);
        WeatherUtils.isFahrenheit(getContext());
        // The stored overlay name is lower-cased before RadarTypeUtils turns it into the overlay
        // and unit query parts of the URL.
        String overlayType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
        String url = "http://maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + RadarTypeUtils.toQueryKey(overlayType) + RadarTypeUtils.getUnitQuery(getContext(), overlayType);
        fakeRadarImage.setVisibility(View.VISIBLE);
        // The timeout is posted before loadUrl, so a page that never finishes is torn down by
        // radarTimeoutRunnable after 15 s.
        scheduleRadarTimeout();
        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        radarWebView.loadUrl(url);
        radarWebView.getSettings().setBuiltInZoomControls(true);
        radarWebView.getSettings().setSupportZoom(true);
        radarWebView.getSettings().setAllowContentAccess(true);
        radarWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                DebugLog.loge(newProgress + "%");
            }
        });
        radarWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                radarProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The handler may not exist yet if this callback runs first, so it is created
                // before the pending timeout is removed.
                if (handler == null) {
                    handler = new Handler();
                }
                handler.removeCallbacks(radarTimeoutRunnable);
                radarLoaded = true;
                radarLoading = false;
                fakeRadarImage.setVisibility(View.GONE);
                if (radarProgressBar != null) {
                    radarProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Removing before posting keeps at most one pending timeout, so a second load restarts the
     * 15,000 ms window instead of adding another.
     */
    private void scheduleRadarTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(radarTimeoutRunnable);
        handler.postDelayed(radarTimeoutRunnable, 15000L);
    }

    /**
     * Builds one bar per day from the day's temperature spread. In Celsius mode both ends are
     * first converted and truncated. Every bar is then given the largest spread as its maximum, so
     * bars scale against the widest day. For example, spreads of 10, 15 and 8 all get progressMax
     * 15.
     */
    public void showDailyBars() {
        if (weatherEntity == null || weatherEntity.getDaily() == null) {
            return;
        }
        if (weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }
        ArrayList<BarChartItem> list = new ArrayList<>();
        int maxProgress = 0;
        for (DataDay d : weatherEntity.getDaily().getData()) {
            double temp_max = d.getTemperatureMax();
            double temp_min = d.getTemperatureMin();
            if (!isFahrenheit()) {
                temp_max = (int) WeatherUtils.fahrenheitToCelsius(d.getTemperatureMax());
                temp_min = (int) WeatherUtils.fahrenheitToCelsius(d.getTemperatureMin());
            }
            // The spread is the absolute difference, so swapped min and max still give a positive
            // bar length.
            int value = (int) Math.abs(temp_max - temp_min);
            if (maxProgress < value) {
                maxProgress = value;
            }
            BarChartItem item = new BarChartItem(value, (int) temp_min, (int) temp_max);
            list.add(item);
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).progressMax = maxProgress;
        }
        showDailyChart(list);
    }

    /**
     * The minimum width grows with the number of days at 56 dp each, for example 8 days give 448
     * dp, but only on Android N and newer.
     */
    public void showDailyChart(ArrayList<BarChartItem> list) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvChartDaily.setLayoutManager(linearLayoutManager);
        rvChartDaily.setItemAnimator(new DefaultItemAnimator());
        rvChartDaily.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rvChartDaily.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rounds each hour to a whole degree in the chosen unit before charting. In Celsius mode the
     * conversion is done before rounding.
     */
    public void showHourlyTemperatures(ArrayList<DataHour> hourlyList) {
        ArrayList<Integer> list = new ArrayList<>();
        for (DataHour hour : hourlyList) {
            int value = (int) Math.round(hour.getTemperature());
            if (!isFahrenheit()) {
                value = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));
            }
            list.add(Integer.valueOf(value));
        }
        initHourlyChart(list);
    }

    /**
     * Sorts a copy so the caller's hourly order stays intact. The axis runs from 5 below the
     * lowest to 2 above the highest value, for example 12 to 20 gives 7 to 22. An empty list
     * leaves the axis unchanged.
     */
    private void fitAxisRange(ArrayList<Integer> values, YAxis leftAxis) {
        ArrayList<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        if (!sorted.isEmpty()) {
            int maxVal = sorted.get(sorted.size() - 1);
            int minVal = sorted.get(0);
            leftAxis.setAxisMaximum(maxVal + 2);
            leftAxis.setAxisMinimum(minVal - 5);
        }
    }

    /**
     * Sets up the chart as a static picture: no touch, zoom, drag, legend, description or axes. An
     * empty list or a missing chart view returns before any change.
     */
    public void initHourlyChart(ArrayList<Integer> values) {
        Log.d("initChartHourly", "" + values.size());
        if (hourlyChart == null || values.isEmpty()) {
            return;
        }
        updateChartMargins();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // In a right-to-left layout the values are reversed, so the first hour sits at the right
        // end and lines up with the reversed hour list above it.
        if (isRtl()) {
            ArrayList<Integer> reverseValues = new ArrayList<>();
            for (int i = values.size() - 1; i >= 0; i--) {
                reverseValues.add(values.get(i));
            }
            setHourlyChartData(reverseValues);
        } else {
            setHourlyChartData(values);
        }
        hourlyChart.getLegend().setEnabled(false);
        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(0);
        hourlyChart.getXAxis().setEnabled(false);
    }

    /**
     * Each value becomes an entry at x = its index. An existing data set is refilled and notified,
     * so styling is done only when the chart has no data yet.
     */
    public void setHourlyChartData(ArrayList<Integer> values) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        fitAxisRange(values, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<Entry> dataEntries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            dataEntries.add(new Entry(i, values.get(i).intValue(), null));
        }
        // The cast assumes the first data set is the LineDataSet created in the branch below,
        // which is the only kind this method adds.
        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(dataEntries);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet dataSet = new LineDataSet(dataEntries, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueFormatter(new SuperscriptValueFormatter(getContext()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);
            LineData lineData = new LineData(dataSets);
            lineData.setHighlightEnabled(false);
            hourlyChart.setData(lineData);
        }
        hourlyChart.invalidate();
    }

    /**
     * Takes exactly the first 25 hourly entries for the list and the chart. With fewer than 25
     * entries, get throws, the catch logs it, and the adapter and chart keep their previous
     * content.
     */
    public void showHourlyForecast() {
        try {
            ArrayList<DataHour> list = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                list.add(hourlyList.get(i));
            }
            // The adapter receives the current offset, unit and time format, so it is rebuilt
            // whenever one of these changes.
            hourlyAdapter = new HourlyRainAdapter(getContext(), list, utcOffset, isFahrenheit(), isTwelveHourFormat(), this, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvHour.setLayoutManager(linearLayoutManager);
            rvHour.setItemAnimator(new DefaultItemAnimator());
            rvHour.setAdapter(hourlyAdapter);
            showHourlyTemperatures(list);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Cells are treated as 60 dp wide with 12-hour labels and 50 dp otherwise, for
                // example 25 × 60 = 1500 dp. This matches the chart margins chosen in
                // updateChartMargins.
                if (isTwelveHourFormat()) {
                    rvHour.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    rvHour.setMinimumWidth(list.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            final HorizontalScrollView scroll_view24_hour = rootView.findViewById(R.id.scroll_view24_hour);
            // In right-to-left layouts the scroll view is moved to its right end after 100 ms,
            // once the new list has had time to lay out. Failures here are ignored.
            if (isRtl()) {
                scroll_view24_hour.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scroll_view24_hour.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the layout direction of the current configuration. getContext must not be null, so it
     * works only while the fragment is attached.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rebuilds the daily list and bar chart from dailyList and timezone, sizing the list at 56 dp
     * per day on Android N and newer. Errors are logged and leave the previous content.
     */
    public void showDailyForecast() {
        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyList, timezone, this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rvDay.setLayoutManager(linearLayoutManager);
            rvDay.setItemAnimator(new DefaultItemAnimator());
            rvDay.setAdapter(dailyAdapter);
            showDailyBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rvDay.setMinimumWidth(dailyList.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {
            final HorizontalScrollView scroll_view7_day = rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                scroll_view7_day.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scroll_view7_day.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws every temperature from the last applied data without a new load. Before any data
     * arrives, these read the empty placeholder objects created with the fields.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            tvApparentTemperature.setText("" + Math.round(currently.getApparentTemperature()));
            tvDewPoint.setText("" + Math.round(currently.getDewPoint()));
            tvTemperature.setText("" + Math.round(currently.getTemperature()));
            tvMinTemperature.setText("" + Math.round(dailyToday.getTemperatureMin()));
            tvMaxTemperature.setText("" + Math.round(dailyToday.getTemperatureMax()));
            tvTypeTemperature.setText("F");

        } else {
            tvApparentTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            tvDewPoint.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dailyToday.getTemperatureMin())));
            tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dailyToday.getTemperatureMax())));
            tvTypeTemperature.setText("C");
            // Celsius values from 1 to 9 get a leading zero, for example 5 becomes "05". Zero,
            // negatives and values of 10 or more are shown unchanged.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L
                    & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0L) {
                tvTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                tvTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
        }

        showHourlyForecast();
        showDailyForecast();
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();

        // Same precipitation and wind rules as applyWeather, except that the inch value here is
        // printed with Java's default double formatting rather than four decimals.
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0) == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            tvPrecipitation.setText(df.format(WeatherUtils.inchesToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            tvPrecipitation.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            tvWindSpeed.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            tvWindSpeed_top.setText(Math.round(WeatherUtils.milesToKm(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            tvWindSpeed.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            tvWindSpeed_top.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            tvWindSpeed.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            tvWindSpeed_top.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // timezone is set only by applyWeather, so this returns until weather has been drawn, and
        // weatherEntity is then also set.
        if (timezone == null) {
            return;
        }

        if (!isTwelveHourFormat()) {
            tvSunrise.setText(DateUtils.formatDateTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "HH:mm"));
            tvSunset.setText(DateUtils.formatDateTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "HH:mm"));
        } else {
            // Unlike applyWeather, these labels keep the am/pm marker as formatted, dots included,
            // and the top sunrise and sunset copies are not updated here.
            tvSunrise.setText(DateUtils.formatDateTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffset, "hh:mm a"));
            tvSunset.setText(DateUtils.formatDateTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffset, "hh:mm a"));
        }
        updateClock();
        showHourlyForecast();
    }

    /**
     * Dismisses the progress dialog and stops the spinner. For weather requests it also clears the
     * loader's busy state and tells the activity loading finished. An error id of -101 keeps the
     * current background, and any other id sets the default. An empty message shows no toast.
     */
    @Override
    public void onError(RequestType requestType, int errorId, String errorMsg) {
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setLoading(false);
            mainActivity.notifyDataLoaded(true);

            if (errorId != -101) {
                mainActivity.setBackgroundForCurrent(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);

            if (!errorMsg.isEmpty()) {
                showToast(errorMsg);
            }
        }
        super.onError(requestType, errorId, errorMsg);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundForCurrent(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Four views open the radar screen, and only when the host context is the main activity. The
     * two "more" links open full-screen lists only once hourly data exists; both check hourlyList,
     * including the daily link.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarActivity();
                }
                break;
            case R.id.llMoreDay:
                if (hourlyList.size() != 0) {
                    mainActivity.dailyFragment = new DailyForecastFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_DAY", dailyList);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", utcOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(args);
                    // The navigation drawer is locked closed before the detail screen is shown.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyList.size() != 0) {
                    mainActivity.hourlyFragmentAlt = new HourlyWeatherFragment2();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", hourlyList);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", utcOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragmentAlt.setArguments(args);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragmentAlt, true);
                }
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarActivity();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarActivity();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adapter callback for taps on a day or hour cell. It opens the same detail screens as the
     * "more" links, but without the empty-list check.
     */
    @Override
    public void onViewClick(View view, boolean isTwelveFormat) {
        int id = view.getId();
        if (id == R.id.ll_day) {
            mainActivity.dailyFragment = new DailyForecastFragment();
            Bundle args = new Bundle();
            args.putSerializable("KEY_DAY", dailyList);
            args.putString("KEY_TIMEZONE", timezone);
            args.putInt("KEY_OFFSET", utcOffset);
            args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
            mainActivity.dailyFragment.setArguments(args);
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mainActivity.showFragment(mainActivity.dailyFragment, true);
        } else if (id == R.id.ll_hour) {
            mainActivity.hourlyFragmentAlt = new HourlyWeatherFragment2();
            Bundle args = new Bundle();
            args.putSerializable("KEY_HOURLY", hourlyList);
            args.putString("KEY_TIMEZONE", timezone);
            args.putInt("KEY_OFFSET", utcOffset);
            args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
            mainActivity.hourlyFragmentAlt.setArguments(args);
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mainActivity.showFragment(mainActivity.hourlyFragmentAlt, true);
        }
    }

    /**
     * The tapped position indexes the daily list of the applied entity, and that day's time is
     * passed on with the address coordinates to the hourly screen for that day. A missing entity
     * does nothing, and any exception, such as an out-of-range position, is logged.
     */
    @Override
    public void onItemClicked(View view, int weatherPosition, boolean isTwelveFormat) {
        if (view.getId() == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String displayAddress = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();
                    long dayTime = weatherEntity.getDaily().getData().get(weatherPosition).getTime();
                    mainActivity.hourlyFragment = HourlyWeatherFragment.newInstance(displayAddress, timezone, latitude, longitude, dayTime);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * A touch on a day or hour cell stops the view pager from taking the gesture, so horizontal
     * drags scroll the list instead of switching pages.
     */
    @Override
    public void onViewTouch(View view, int position) {
        int id = view.getId();
        if (id == R.id.ll_day) {
            mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
        } else if (id == R.id.ll_hour) {
            mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is stopped and destroyed only while a load is running or finished. After
            // a timeout it is already destroyed and null.
            if (radarWebView != null && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            destroyed = true;
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Shows the current time at the entity's offset in the top clock, as 24-hour "HH:mm" or as
     * "hh:mm" plus an upper-cased am/pm marker without dots. Any exception is ignored and the old
     * text stays.
     */
    @Override
    public void updateClock() {
        try {
            if (!isTwelveHourFormat()) {
                tvCurrentTime_top.setText(DateUtils.formatNow(utcOffset, "HH:mm"));
            } else {
                String amPmMarker = DateUtils.formatNow(utcOffset, "a").replaceAll("\\.", "");
                String result = DateUtils.formatNow(utcOffset, "hh:mm") + " " + amPmMarker.toUpperCase();
                tvCurrentTime_top.setText(result);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the last drawn icon for the activity background when one exists, and falls back to the
     * default background otherwise.
     */
    public void refreshHeaderIcon() {
        if (mainActivity != null && currently != null && currently.getIcon() != null) {
            mainActivity.setBackgroundForCurrent(WeatherUtils.getBackgroundRes(currently.getIcon()));
        } else {
            mainActivity.setBackgroundForCurrent(R.drawable.bg1);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible after it is resumed, a radar load is tried under the same
        // page-index, state and device rules as in applyWeather. It returns early if no weather
        // has been applied yet.
        if (isVisibleToUser && isResumed()) {
            visibleHintSeen = true;
            hiddenHintSeen = false;
            visibilityChanged = true;

            if (addressIndex < 4 && !radarLoaded && !radarLoading) {
                try {
                    if (!radarDisabled) {
                        loadRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (isVisibleToUser) {
            visibleHintSeen = false;
            hiddenHintSeen = true;
            visibilityChanged = true;
        } else if (!isVisibleToUser && visibilityChanged) {
            hiddenHintSeen = false;
            visibleHintSeen = false;
        }
    }
}
