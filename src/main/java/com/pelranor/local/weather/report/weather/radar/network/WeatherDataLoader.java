/*
 * Fetches forecast data through the proxy URL from UrlBuilder and reports it to a WeatherListener,
 * tagging main results with the type given at construction (WEATHER_REQUEST by default) and hourly
 * ones with WEATHER_REQUEST_HOURLY. getWeatherData and getWeatherDataHourly first skip calls made
 * within 15 or 30 minutes of the last update, then share fetchWeather; fetchWeatherHourly is a
 * separate path with its own flag, handler and timeout. A loading flag guards each path, so a call
 * while one is in flight gets an immediate error, and a 10-second timeout cancels the tagged
 * request and reports an error. Every skip and failure is reported as error code -101 with an
 * empty message.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import android.os.Handler;
import android.util.Log;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataLoader {

    private WeatherListener listener;

    /**
     * Sent to the listener and, as text, built into the queue tag, so loaders of different types
     * can be cancelled separately.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

    /**
     * True from send until the reply or the timeout; setLoading lets callers set or clear it
     * directly.
     */
    private boolean loading = false;
    private boolean hourlyLoading = false;
    /**
     * Handed back unchanged as the extra argument of onSuccess for the main fetch.
     */
    private String extra = "";

    public WeatherDataLoader(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherDataLoader(RequestType requestType, WeatherListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void getWeatherData(double latitude, double longitude, long weatherTimeUpdated) {
        DebugLog.loge("getWeatherData");
        // A positive timestamp under 15 minutes old skips the network, while 0 or a negative value
        // always fetches; updated 10 minutes ago gives 600000 ms, below 900000, so an error is
        // reported instead.
        if (weatherTimeUpdated > 0 && System.currentTimeMillis() - weatherTimeUpdated < 15 * 60 * 1000) {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatDate(weatherTimeUpdated, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }
        fetchWeather(latitude, longitude);
    }

    public void getWeatherDataHourly(double latitude, double longitude, long weatherTimeUpdated) {
        // Same skip rule with a 30-minute window of 1800000 ms.
        if (weatherTimeUpdated > 0 && System.currentTimeMillis() - weatherTimeUpdated < 30 * 60 * 1000) {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatDate(weatherTimeUpdated, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }
        fetchWeather(latitude, longitude);
    }

    private void fetchWeather(double latitude, double longitude) {
        // A fetch already in flight makes this call fail at once rather than send a second
        // request.
        if (loading) {
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }
        loading = true;
        VolleyRequester requestHelper = new VolleyRequester();
        // The tag includes the request type so the timeout cancels only this loader's kind of
        // request.
        requestHelper.requestGet(UrlBuilder.buildForecastUrl(latitude, longitude), "GET_WEATHER_DATA" + requestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                loading = false;
                if (success) {
                    String res = String.valueOf(response);
                    // Only a non-empty body containing both timezone and hourly counts as success;
                    // any other reply falls through to the error below.
                    if (res != null && !res.isEmpty() && res.contains("timezone") && res.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(requestType, res, extra);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        });
        // Created lazily on the first fetch and bound to that thread's Looper, so the first fetch
        // must run on a thread that has one.
        if (handler == null) {
            handler = new Handler();
        }
        // Re-arms the 10-second timeout for the latest request only.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    /**
     * Hourly path with no freshness check; weatherTimeUpdated is sent as the time in the URL and
     * returned as the extra string on success.
     */
    public void fetchWeatherHourly(final double latitude, final double longitude, final long weatherTimeUpdated) {
        if (hourlyLoading) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        hourlyLoading = true;
        VolleyRequester requestHelper = new VolleyRequester();
        requestHelper.requestGet(UrlBuilder.buildHourlyForecastUrl(latitude, longitude, weatherTimeUpdated), "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                hourlyLoading = false;
                if (success) {
                    String res = String.valueOf(response);
                    if (res != null && !res.isEmpty() && res.contains("timezone") && res.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(hourlyRequestType, res, String.valueOf(weatherTimeUpdated));
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        });

        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10000);
    }

    private Handler handler;

    /**
     * This timeout to avoid time to wait too long for fetching request respond.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the reply already cleared loading; otherwise cancels by the same tag
            // used when sending.
            if (loading) {
                DebugLog.loge("Cancel get weather data");
                loading = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());

                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };

    /**
     * Kept apart from handler so arming or removing the hourly timeout never touches the main one.
     */
    private Handler hourlyHandler;

    /**
     * This timeout to avoid time to wait too long for fetching request respond.
     */
    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Same rule as timeoutTask, using the hourly flag and tag.
            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                hourlyLoading = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());

                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };
}
