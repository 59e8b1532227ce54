/*
 * Each public factory pairs one ad-unit string resource with a size and passes them to
 * createBanner or createInterstitial. Those helpers build the ad, attach the listener and call
 * loadAd with the shared request before returning. Callers therefore receive ads that are already
 * loading, and a listener passed in may hear the load result at any time after the call.
 * showAdInContainer later moves a banner into a visible container.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelranor.local.weather.report.weather.radar.R;

/**
 * Creates the app's banners and interstitials; each starts loading at once and reports to its
 * listener. Banners are placed by showAdInContainer.
 */
public class AdManager {

    /**
     * One request object serves every load; it is built once, when the class is first used.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static AdView createBannerAd(Context context, AdListener listener) {
        // Standard banner size; the page and exit banners use the medium rectangle and the news
        // banner the large banner.
        return createBanner(context, R.string.ad_unit_banner, AdSize.BANNER, listener);
    }

    public static AdView createPageBanner(Context context, AdListener listener) {
        return createBanner(context, R.string.ad_unit_page_banner, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static AdView createExitBanner(Context context, AdListener listener) {
        return createBanner(context, R.string.ad_unit_exit_banner, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
        return createBanner(context, R.string.ad_unit_news_banner, AdSize.LARGE_BANNER, listener);
    }

    public static InterstitialAd createGiftInterstitial(Context context) {
        // No listener is set, so the caller learns the load state only by querying the returned
        // ad, for example with isLoaded.
        return createInterstitial(context, R.string.ad_unit_gift, null);
    }

    public static InterstitialAd createOpenAppInterstitial(Context context, AdListener listener) {
        return createInterstitial(context, R.string.ad_unit_open_app, listener);
    }

    /**
     * Moves the ad out of any earlier container into this one, which is shown. A null ad or
     * container leaves things as they are.
     */
    public static void showAdInContainer(ViewGroup container, View ad) {
        if (container == null || ad == null) {
            return;
        }
        // An Android view can have only one parent, and addView on a view still attached elsewhere
        // throws IllegalStateException; detaching first lets one banner be reused across screens.
        if (ad.getParent() instanceof ViewGroup) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        // Clears whatever the container held, including an earlier ad, so it shows exactly this
        // one.
        container.removeAllViews();
        container.addView(ad);
        // The container is made visible here, so a container hidden in its layout appears only
        // once it holds an ad.
        container.setVisibility(View.VISIBLE);
    }

    private static AdView createBanner(Context context, int unitId, AdSize size, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(context.getString(unitId));
        // The listener is set before loadAd so that no load event is missed; a null listener is
        // passed through as is.
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }

    private static InterstitialAd createInterstitial(Context context, int unitId, AdListener listener) {
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(context.getString(unitId));
        ad.setAdListener(listener);
        ad.loadAd(adRequest);
        return ad;
    }
}
