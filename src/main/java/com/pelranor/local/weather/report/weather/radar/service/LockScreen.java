/*
 * Shows a full-screen weather lock screen from a Service by adding two overlay windows instead of
 * starting an activity. onCreate inflates the layout and, when canDrawOverlays has added the
 * windows, wires the views, binds the weather cached in preferences and requests fresh weather for
 * the first saved address. The reply reaches onSuccess, which drops the pager adapter and rebinds
 * so the pages rebuild with the new data. Swiping the SwipeLayout open, or tapping unlock, camera,
 * rate or share, calls stopSelf and then onDestroy, which removes both windows and unregisters the
 * adapter's time receiver. The drag edge follows the ViewPager page: page 0 drags left and page 1
 * drags right.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.adapters.LockScreenPagerAdapter;
import com.pelranor.local.weather.report.weather.radar.util.StoreHelper;
import com.pelranor.local.weather.report.weather.radar.util.NotificationChecker;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.pelranor.local.weather.report.weather.radar.network.BaseApplication;
import com.pelranor.local.weather.report.weather.radar.network.WeatherDataLoader;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.weather.CirclePageIndicatorLockScreen;
import com.pelranor.local.weather.report.weather.radar.weather.ClickCallback;
import com.pelranor.local.weather.report.weather.radar.weather.PageChangeCallback;
import com.pelranor.local.weather.report.weather.radar.weather.kenburnsview.KenBurnsView;
import com.utility.DebugLog;

import java.util.List;

/**
 * Serves as the weather loader callback and the Volley error listener, and as the click,
 * page-change and lock listener handed to LockScreenPagerAdapter.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener, WeatherListener, ClickCallback, PageChangeCallback {
    private ViewPager viewPager;
    private CirclePageIndicatorLockScreen pageIndicator;
    private LockScreenPagerAdapter pagerAdapter;
    private Context context;
    private KenBurnsView backgroundImage;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts as an empty Address; refreshWeather swaps in the first saved address and sends no
     * request while geometry or location is null.
     */
    private Address address = new Address();
    private NotificationChecker notificationChecker;
    /**
     * Holds the last weather bound to the pages: first the copy cached in preferences, then each
     * parsed network reply.
     */
    private WeatherEntity weather;
    /**
     * Must be set before canDrawOverlays runs, because addOverlayViews adds lockView through this
     * field.
     */
    private WindowManager windowManager;
    private PreferenceHelper preferences = new PreferenceHelper();
    private SwipeLayout swipeLayout;
    /**
     * A blank view for the 0×0 overlay window; onDestroy removes it together with lockView.
     */
    private View overlayView;
    private View lockView;


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * Does more than check: on API 23+ without overlay permission it opens this package's overlay
     * settings screen and returns false with no windows added; otherwise it adds both windows and
     * returns true.
     */
    @SuppressLint("NewApi")
    public boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // NEW_TASK is required because the activity is started from a Service context,
                // which has no task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }


    public void addOverlayViews() {
        // A zero-size, non-focusable TYPE_SYSTEM_OVERLAY window that holds overlayView.
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(overlayView, overlayParams);

        // The visible lock screen: a TYPE_SYSTEM_ALERT window that fills the screen, with
        // FLAG_NOT_TOUCH_MODAL so touches outside its bounds pass to the windows behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, // Width of window
                WindowManager.LayoutParams.MATCH_PARENT, // Height of window
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, // Type of window
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,

                PixelFormat.TRANSLUCENT);                    // Window Pixel Format
        windowManager.addView(lockView, params);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Kept as a field for the helpers, the preference reads and the click handling that take a
        // Context.
        context = this;
        notificationChecker = new NotificationChecker(context);

        overlayView = new View(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the root of its own window.
        lockView = inflater.inflate(R.layout.activity_lock_screen, null);

        // If permission is missing, the settings screen was already opened inside canDrawOverlays,
        // so the service only stops itself.
        if (canDrawOverlays()) {
            initViews();
            // Binding the cached weather first puts pages on screen before the network reply
            // arrives; bindWeather also handles null here by building an adapter with no weather.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);

            bindWeather(weather);

            refreshWeather();

            // API 11–13 only dims the system bars; API 14 and up uses layout flags and
            // immersive-sticky mode to hide the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

        } else {
            stopSelf();
        }

    }


    /**
     * Started only, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initViews() {
        swipeLayout = lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockView.findViewById(R.id.indicator_lock);
        // Converts a 5 dp indicator radius to pixels; at density 2.0 the radius is 10 px.
        final float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // While disabled, the pull gesture starts no refresh; the spinner changes only through
        // setRefreshing calls.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Consuming every touch stops taps on the indicator from changing the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pager opens on page 0, which uses the left drag edge.
        enableLeftSwipe();
    }

    /**
     * Only a left-edge drag of img_background pulls the layout open; the other three directions
     * are turned off.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe for page 1: only the right edge drags.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Only pages 0 and 1 change the mode; any other position keeps the current edge.
     */
    private void updateSwipeMode() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * The spinner is set to refreshing here and is cleared by the response or error callbacks.
     */
    private void refreshWeather() {
        refreshLayout.setRefreshing(true);
        List<Address> list = ApplicationModules.getAddressList(context);
        // The first saved address is used; with a null or empty list the previous address stays.
        if (list != null && !list.isEmpty()) {
            address = list.get(0);
        }

        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            // The toast only warns, and the request is still sent.
            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found),
                        Toast.LENGTH_LONG).show();
            }
            // The LOCK_WEATHER type is what lets onSuccess recognise this reply.
            new WeatherDataLoader(RequestType.LOCK_WEATHER, this).getWeatherData(lat, lng, 0);
        }
    }

    @Override
    public void onViewClick(View view, boolean isLongClick) {
        // Receives clicks from the pager pages and dispatches on the id of the tapped view.
        switch (view.getId()) {
            case R.id.iv_camera_lock:
                // If the app's process is not running, it is started from its launch intent;
                // otherwise, when BaseApplication.isEnabled() is false, the current MainActivity
                // is finished and a new one starts in a cleared task.
                if (!WeatherUtils.isProcessRunning(context,
                        "com.pelranor.local.weather.report.weather.radar")) {
                    Intent intent = getPackageManager()
                            .getLaunchIntentForPackage(
                                    "com.pelranor.local.weather.report.weather.radar");
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                } else {
                    if (!BaseApplication.isEnabled()) {
                        MainActivity.getInstance().finish();
                        Intent i = new Intent(LockScreen.this,
                                MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }


                // The lock screen is dismissed in every case after the app is brought forward.
                LockScreen.this.stopSelf();
                LockScreen.this.onDestroy();
                break;

            case R.id.iv_rate_details_lock:

                // The lock screen is dismissed before the store page opens, so the overlay does
                // not cover it.
                LockScreen.this.stopSelf();
                LockScreen.this.onDestroy();
                StoreHelper.rateApp(context);
                break;

            case R.id.iv_share_details_lock:
                LockScreen.this.stopSelf();
                LockScreen.this.onDestroy();
                StoreHelper.shareApp(context);
                break;

            case R.id.iv_unlock:
                LockScreen.this.stopSelf();
                LockScreen.this.onDestroy();
                break;

            case R.id.tvDoneLock:
                // Only when the KEY_LOCK_SCREEN preference is false does the tap dismiss the lock
                // screen and broadcast the unlock action.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    LockScreen.this.stopSelf();
                    LockScreen.this.onDestroy();
                    sendBroadcast(new Intent(
                            "com.pelranor.local.weather.report.weather.radar.unlock"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal can throw when the windows were never added, as on the path where overlay
        // permission was missing, so the exception is caught and printed.
        try {
            if (lockView != null && windowManager != null) {
                windowManager.removeView(lockView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // pagerAdapter is null when initViews never ran; the resulting exception is logged and
            // ignored.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }


    }

    @Override
    public void onSuccess(RequestType requestCode, String result, String extra) {
        // Replies for other request types are ignored.
        if (requestCode.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeather(result);
            // An unparsable reply leaves the current pages as they are.
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // Any exception from a missing geometry or location skips the save; the
                    // weather is still shown.
                    try {
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // Builds the cache key from the coordinates, e.g. 21.0 and 105.8 give
                        // "21.0,105.8".
                        String key = lat + "," + lng;
                        ApplicationModules.getInstants().saveWeatherData(this, key, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // bindWeather only builds an adapter when none exists, so the old one is
                // unregistered and dropped to make the new weather appear.
                if (pagerAdapter != null) {
                    pagerAdapter.unregisterTimeReceiver();
                    pagerAdapter = null;
                }
                bindWeather(weather);
            }

            // The spinner is cleared whether or not parsing succeeded.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is created when there is none; onSuccess drops the old one so new weather gets
     * a fresh adapter.
     */
    private void bindWeather(WeatherEntity weather) {
        if (weather != null) {
            // Picks the background from the current conditions icon; weather.getCurrently() must
            // not be null here.
            backgroundImage.setImageResource(WeatherUtils.getBackgroundRes(weather.getCurrently().getIcon()));
            String address = weather.getAddressFormatted();

            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, weather, address, this, LockScreen.this,
                        this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this, null, null, this, LockScreen.this,
                        this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        // Runs for both a new and an existing adapter.
        pagerAdapter.notifyDataSetChanged();


        // Selecting a page reapplies the drag edge so it matches that page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // A finished swipe dismisses the lock screen through onUnlocked.
                LockScreen.this.onUnlocked();
            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                // Restores full opacity once the drag is released and the layout closes.
                LockScreen.this.viewPager.setAlpha(1f);
            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int state, int direction) {
                // Fades the pages as the drag grows, using the absolute value of state: 0 gives
                // 1.0, 150 gives 0.5 and 300 gives 0.
                LockScreen.this.viewPager.setAlpha((300 - Math.abs(state)) / 300f);
            }

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float left, float top) {

            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only the spinner stops, and the pages keep what was bound last.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestCode, int resultCode, String result) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onUnlockTouch() {
        // Stops the ViewPager from taking over the touch, so an unlock drag inside a page is not
        // read as a page swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);

    }

    /**
     * Dismisses the lock screen.
     */
    @Override
    public void onUnlocked() {
        // The same stopSelf and onDestroy pair the click handlers use, which removes the windows
        // at once.
        LockScreen.this.stopSelf();
        LockScreen.this.onDestroy();
    }
}
