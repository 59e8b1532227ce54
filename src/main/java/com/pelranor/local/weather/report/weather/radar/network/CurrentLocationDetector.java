/*
 * Finds the device's location from its IP address by calling a lookup service with an API key kept
 * in preferences. detectLocation uses the stored key; when none is stored and no fetch has
 * started, requestApiKey fetches one, saves it and calls detectLocation again. Each request arms a
 * Handler timeout that cancels the tagged request in the shared queue and reports an error, and
 * each response callback removes both timeouts. Results reach the WeatherListener as
 * CURRENT_LOCATION_IP, every failure uses error code -101, and isDetecting tells whether a request
 * is in flight.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import android.content.Context;
import android.os.Handler;

import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.utility.DebugLog;

public class CurrentLocationDetector {

    private WeatherListener listener;

    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * volatile so isDetecting sees changes made by the callbacks and timeout tasks.
     */
    private volatile boolean detecting = false;

    public boolean isDetecting() {
        return detecting;
    }

    /**
     * Delay in milliseconds before either timeout task fires; static, so shared by all detectors.
     */
    private static int timeoutMillis = 10000;

    public CurrentLocationDetector(WeatherListener listener) {
        this.listener = listener;
        // new Handler() binds to the calling thread's Looper, so the detector must be built on a
        // thread that has one, and the timeout tasks then run on that thread.
        handler = new Handler();
    }

    /**
     * Set when a key fetch starts and cleared when that fetch fails or times out, so a later call
     * may fetch again.
     */
    private boolean keyRequested = false;
    /**
     * Both flags start true so a timeout task does nothing unless its request is actually in
     * flight.
     */
    private volatile boolean keyRequestDone = true;
    private volatile boolean locationDone = true;

    public void detectLocation(final Context context) {
        // A null context returns silently without calling the listener.
        if (context == null) return;
        String key = PreferenceHelper.getApiKeyFindLocation(context);
        // A key is fetched only when none is stored and no fetch has started since the last
        // failure; otherwise the lookup runs with whatever key is stored.
        if (key.isEmpty() && !keyRequested) {
            requestApiKey(context);
        } else {
            DebugLog.logd("getAddressFromNetwork");
            // Marked pending before sending so locationTimeoutTask can tell the lookup has not
            // answered yet.
            locationDone = false;
            detecting = true;
            VolleyRequester requestHelper = new VolleyRequester();
            requestHelper.requestGetWithContext(context, UrlBuilder.buildIpFindUrl(key), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Object response) {
                    // Clearing the flags and both timeouts first keeps a late timeout from
                    // reporting a second error for this lookup.
                    detecting = false;
                    locationDone = true;
                    handler.removeCallbacks(locationTimeoutTask);
                    handler.removeCallbacks(keyTimeoutTask);

                    if (success) {
                        DebugLog.logd("response: " + response);
                        // Only a non-empty body containing country_code counts as success; it is
                        // passed on as text with an empty extra.
                        if (response != null && !String.valueOf(response).isEmpty() && String.valueOf(response).contains("country_code")) {
                            listener.onSuccess(requestType, String.valueOf(response), "");
                        } else {
                            if (listener != null) {
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                }
            });
            // Any earlier timeout is removed before arming a new one, so only the latest request
            // is timed.
            try {
                handler.removeCallbacks(locationTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                handler.postDelayed(locationTimeoutTask, timeoutMillis);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches a key through the proxy URL from UrlBuilder.buildApiKeyUrl; on a usable reply it
     * saves the key if it changed and re-enters detectLocation, which now finds a key and starts
     * the lookup.
     */
    private void requestApiKey(final Context context) {
        keyRequested = true;
        keyRequestDone = false;
        detecting = true;
        VolleyRequester requestHelper = new VolleyRequester();
        requestHelper.requestGet(UrlBuilder.buildApiKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResult(boolean success, Object response) {
                keyRequestDone = true;
                handler.removeCallbacks(locationTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // The reply is treated as unusable when empty or when its text contains
                    // com.android.volley or Exception, which screens out error text carried in the
                    // response object.
                    if (!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        // Preferences are written only when the value differs from the stored one.
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        detectLocation(context);
                    } else {
                        // Cleared so a later detectLocation call may fetch a key again.
                        keyRequested = false;
                        if (listener != null) {
                            detecting = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    detecting = false;
                    keyRequested = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(locationTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            handler.postDelayed(keyTimeoutTask, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Created in the constructor; both timeout tasks are posted to it.
     */
    private Handler handler;

    /**
     * This timeout to avoid time to wait too long for fetching request respond.
     */
    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // keyRequestDone is set by the reply callback, so this acts only when no reply came
            // within timeoutMillis.
            if (!keyRequestDone) {
                DebugLog.loge("Cancel get API key");
                detecting = false;
                keyRequested = false;
                // Cancels by the same tag the key request was sent with, through the
                // application-wide queue.
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");

                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * This timeout to avoid time to wait too long for fetching request respond.
     */
    Runnable locationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if the lookup callback has not run; the tag matches the one used in
            // detectLocation.
            if (!locationDone) {
                DebugLog.loge("Cancel get location from network");
                detecting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");

                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };


}
