package com.pelranor.local.weather.report.weather.radar.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.clock.ClockTickListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.data.WeatherDataListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.touch.PageTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the ads shared between screens, and the three notifiers that tell the registered pages
 * when a setting changes: EventBusHelper (temperature unit), AnalyticsTracker (distance unit) and
 * TimeFormatUpdater (time format and the minute tick). Each is reached through its class or the
 * field of the same name.
 */
public class AdViewHolder {

    public static AdView topBanner;
    public static AdView bottomBanner;
    public static AdView pageBanner;
    public static AdView exitBanner;
    public static AdView adView;
    public static AdView bannerAd;
    public static AdView homeNativeAd;
    public static AdView secondNativeAd;
    public static InterstitialAd giftInterstitial;
    public static boolean lockScreenTipShown;
    /** Address the exit prompt offers to write to; null leaves the exit to the app's own dialog. */
    public static String exitPromptConfig;
    public static String sMailFeedback = "feedback@weatherapp.example";
    public static int counter;
    public static int viewCount;

    public static final EventBusHelper eventBusHelper = new EventBusHelper();
    public static final AnalyticsTracker analyticsTracker = new AnalyticsTracker();
    public static final TimeFormatUpdater timeFormatUpdater = new TimeFormatUpdater();

    /** Tells WeatherDataListeners that the temperature unit changed (onTemperatureUnitChanged). */
    public static class EventBusHelper {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            add(listeners, listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof WeatherDataListener) {
                    ((WeatherDataListener) listener).onTemperatureUnitChanged();
                }
            }
        }

        public static void onSettingsChanged() {
            notifyChanged();
        }
    }

    /** Tells PageTouchListeners that the distance unit changed (onDistanceUnitChanged). */
    public static class AnalyticsTracker {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            add(listeners, listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof PageTouchListener) {
                    ((PageTouchListener) listener).onDistanceUnitChanged();
                }
            }
        }

        public static void onSettingsChanged() {
            notifyChanged();
        }
    }

    /**
     * Tells ClockTickListeners that the time format changed (notifyChanged: onTimeFormatChanged) or that
     * a minute passed (update: updateClock).
     */
    public static class TimeFormatUpdater {
        private static final List<Object> listeners = new ArrayList<>();

        public static void register(Object listener) {
            add(listeners, listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        public static void notifyChanged() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof ClockTickListener) {
                    ((ClockTickListener) listener).onTimeFormatChanged();
                }
            }
        }

        public static void update() {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof ClockTickListener) {
                    ((ClockTickListener) listener).updateClock();
                }
            }
        }

        public static void onSettingsChanged() {
            notifyChanged();
        }
    }

    private static void add(List<Object> listeners, Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
