/*
 * Shows a weather radar map inside a WebView, centred on a place passed in the launch intent, with
 * a title bar naming the place and the chosen overlay layer. onCreate reads the saved layer and
 * the intent extras, lets RadarPresenter push the address to showAddress, then builds the map URL.
 * Later layer and position changes are sent to the loaded page as JavaScript calls, not page
 * reloads. The drop menu reports a picked layer back through onRadarTypeSelected, which runs
 * loadOverlay and updateMetric. A Handler shared by the page callbacks and startTimeout holds the
 * load timeout, which onDestroy cancels.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.activities.radar.menu.DropMenuView;
import com.pelranor.local.weather.report.weather.radar.activities.BaseActivity;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.AppSettings;
import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;
import com.pelranor.local.weather.report.weather.radar.util.AdManager;
import com.pelranor.local.weather.report.weather.radar.units.RadarTypeUtils;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu, ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;
    private Context context;
    /**
     * Tracks whether the layer drop menu is showing; toggleDropMenu flips it and
     * onRadarTypeSelected resets it to false.
     */
    private boolean dropMenuOpen = false;
    /**
     * Set false by onPageStarted and true by the first onPageFinished after it, so only one swap
     * from progress overlay to map happens per load.
     */
    private boolean pageLoaded = false;
    private RadarPresenter presenter;
    private String address;
    /**
     * These stay 0 when the intent carries no ADDRESS_NAME extra, so the map then opens at
     * latitude 0, longitude 0.
     */
    private double lat = 0, lng = 0;
    /**
     * Key of the current overlay layer; onCreate replaces it with the saved preference, each menu
     * pick replaces it again, and every reload reapplies it.
     */
    private String radarType = RadarTypeUtils.defaultLayer;
    /**
     * Created lazily by startTimeout or onPageFinished on the thread running those callbacks; both
     * the timeout and the deferred visibility swap are posted to it.
     */
    private Handler handler;
    private DropMenuView dropMenuView;
    /**
     * Runs 90 seconds after a page starts loading unless onPageFinished removes it first; it stops
     * the load, hides the spinner and shows whatever the WebView has drawn.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
                webViewRadar.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Order matters: the radar type must be read before initWebView builds the map URL, and
     * the intent extras before the presenter and URL use lat/lng.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;

        radarType = PreferenceHelper.getRadarType(context);

        readIntentExtras();
        presenter = new RadarPresenter(context, address, lat, lng);
        presenter.attachView(this);
        presenter.start();
        loadAds();
        initWebView();

        tvTypeRadar.setText(RadarTypeUtils.getLayerLabel(context, radarType));
    }

    /**
     * Reads the coordinates only when ADDRESS_NAME is present; without it address stays null, so
     * the presenter shows no address, and a missing latitude or longitude extra falls back to 0.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_NAME")) {
                address = getIntent().getStringExtra("ADDRESS_NAME");
                lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
                lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            }
        }
    }

    @OnClick
    void onBack() {
        onBackPressed();
    }

    @OnClick
    void onReload() {
        // Reload re-centres on the stored coordinates and reapplies the stored layer inside the
        // loaded page instead of loading the URL again.
        setLocation(lat, lng);
    }

    @OnClick
    void onShowGift() {

    }

    @OnClick
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * The network check applies only when opening: offline with the menu closed shows a toast and
     * leaves dropMenuOpen false, while closing is always allowed.
     */
    private void toggleDropMenu() {
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Each open adds a fresh DropMenuView, passing this activity, which implements
     * RadarTypeListener through RadarView; hideDropMenu removes all children, so menus do not pile
     * up across opens.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            dropMenuView = new DropMenuView(getContextSelf(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Resetting the flag keeps it in step with the hidden menu, and storing the type lets
        // onReload and setLocation reapply this layer.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        loadOverlay(radarType.type);
    }

    /**
     * Switches the layer inside the already loaded page by running JavaScript through a
     * javascript: URL; the type is first mapped to the page's key by RadarTypeUtils.toQueryKey,
     * then the unit is set.
     */
    void loadOverlay(String type) {
        String query = "W.store.set('overlay', '" + RadarTypeUtils.toQueryKey(type) + "')";
        webViewRadar.loadUrl("javascript:" + query);
        DebugLog.loge("changeLayer\n" + query);
        updateMetric(type);
    }

    void updateMetric(String type){
        String unit = RadarTypeUtils.getUnitLabel(getContextSelf(), type);
        // Layers with an empty unit label skip the metric call, so only the overlay switch is sent
        // for them.
        if(unit.isEmpty())
            return;
        String query = "W.overlays."+RadarTypeUtils.toQueryKey(type)+".setMetric('" + unit + "')";
        webViewRadar.loadUrl("javascript:" + query);
        DebugLog.loge("changeMetric:\n" + query);
    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        tvTypeRadar.setText(RadarTypeUtils.getLayerLabel(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }

    /**
     * Saves the coordinates for later reloads, then pans the existing map and reapplies radarType;
     * an exception is printed and the remaining steps are skipped.
     */
    public void setLocation(double lat, double lng) {
        try {
            this.lat = lat;
            this.lng = lng;
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + lat + "," + lng + "])");
            loadOverlay(radarType);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the start URL from lat, lng, the overlay key and the unit query, so the first page
     * already shows the chosen layer; JavaScript must be enabled for loadOverlay and setLocation
     * to drive the page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        String mapUrl = "http://radar.example/en/radar-mobile?lat=" + lat + "&lng=" + lng + "&overlay=" + RadarTypeUtils.toQueryKey(radarType)
                + RadarTypeUtils.getUnitQuery(getContextSelf(), radarType);
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(mapUrl);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load percentage, for example 42 becomes "42%"; a failure here is
                    // ignored so it cannot break loading.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hiding here and showing again in onPageFinished (or at the timeout) keeps a
                // partly drawn map off screen; the progress overlay covers it meanwhile.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Creates the handler if no timeout was ever started, so the removeCallbacks
                    // below and the post after it have a target.
                    if (handler == null)
                        handler = new Handler();
                    handler.removeCallbacks(timeoutTask);
                } catch (Exception ignored) {
                }
                // The first finish of each started load swaps the progress overlay for the
                // WebView; a repeated finish for the same load leaves visibility unchanged.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // Posting with zero delay runs the swap from the message queue after this
                    // callback returns; the null check skips it once the views are gone.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    /**
     * Removes any pending timeout before posting, so only one is ever queued; 90 * 1000 gives
     * 90000 ms.
     */
    private void startTimeout() {
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 90 * 1000);
    }

    /**
     * The gift button is hidden in every case; the banner is built only when ads are enabled and
     * the device is online, otherwise the ad container stays empty.
     */
    public void loadAds() {
        btnRadarGift.setVisibility(View.GONE);
        if (!RadarFlags.enableAds || !UtilsLib.isNetworkConnect(context))
            return;
        // The banner is kept in the static AdViewHolder.adView, and its listener shows it on load
        // and hides it on failure.
        AdViewHolder.adView = AdManager.createBannerAd(getContextSelf(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AdViewHolder.adView != null)
                    AdViewHolder.adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (AdViewHolder.adView != null)
                    AdViewHolder.adView.setVisibility(View.VISIBLE);
            }
        });
        AdManager.showAdInContainer(llAdsRadar, AdViewHolder.adView);
    }

    @Override
    protected void onDestroy() {
        // The pending timeout is removed first so it cannot touch the WebView after destroy;
        // failures are swallowed so super.onDestroy still runs.
        try {
            if (handler != null)
                handler.removeCallbacks(timeoutTask);
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            presenter.detachView();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
