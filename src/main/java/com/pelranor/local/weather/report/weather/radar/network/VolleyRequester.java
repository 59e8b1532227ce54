/*
 * Sends HTTP GET requests through the app-wide Volley queue held by BaseApplication and hands the
 * body text back through one of two callback styles: ResponseCallback's onResult(flag, value), or
 * WeatherListener's onSuccess/onError with a RequestType. Each method builds a StringRequest whose
 * parseNetworkResponse reads the body as UTF-8, turns off caching, optionally cancels earlier
 * requests under the same tag, then enqueues the request under that tag. The first three methods
 * run the body through WeatherUtils.decodeString and allow a single 5-second attempt. The last
 * passes the raw body on and keeps Volley's default retry policy. No state is kept between calls.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class VolleyRequester {


    /**
     * Delivers the decoded body as onResult(true, text), and a null decode becomes an empty
     * string. The error listener also passes true, but with the VolleyError object itself as the
     * value, so a receiver tells the two cases apart by the value's type rather than the flag. A
     * null callback is allowed: the request still runs and only logs.
     */
    public void requestGet(String url, final String tag, boolean isCancelRequest, final ResponseCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decodedText = WeatherUtils.decodeString(response);
                DebugLog.logd("response: " + decodedText);
                if (callback != null) {
                    if (decodedText == null) {
                        decodedText = "";
                    }
                    callback.onResult(true, decodedText);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {
                    callback.onResult(true, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // A 5000 ms timeout, zero retries and a zero backoff multiplier give each request one
        // attempt; a slow server surfaces as TimeoutError after about five seconds.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(policy);
        // The request is neither stored in nor served from the Volley cache, so every call goes to
        // the network.
        stringRequest.setShouldCache(false);
        // If getting the queue or enqueueing throws, the exception is dropped and neither callback
        // path ever runs for this request.
        try {
            // Cancelling by tag first drops any still-pending request queued under the same tag,
            // so when calls repeat quickly only the newest one reports back; a cancelled request
            // delivers neither success nor error.
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(stringRequest, tag);
        } catch (Exception e) {
        }
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Like requestGet, but errors are turned into numeric codes for WeatherListener.onError, and
     * success goes to onSuccess with an empty tagId. Unlike requestGet, the decoded text is
     * passed on without a null-to-empty fallback.
     */
    public void requestGetWithError(String url, final String tag, boolean isCancelRequest, final WeatherListener listener, final RequestType requestType) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String decodedText = WeatherUtils.decodeString(response);
                DebugLog.logd("response: " + decodedText);
                if (listener != null) {
                    listener.onSuccess(requestType, decodedText, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (listener != null) {
                    // Checks run from specific to general: NoConnectionError is a subclass of
                    // NetworkError in Volley, so testing NetworkError first would report 102
                    // instead of 201. The mapping is TimeoutError 408, NoConnectionError 201,
                    // AuthFailureError 401, ServerError 100, NetworkError 102, ParseError 103. An
                    // error of any other VolleyError type matches none of the checks, and the
                    // listener hears nothing.
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408, "Network Error");
                        return;
                    } else

                    if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                        return;
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                        return;
                    }
                    if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                        return;
                    }
                    if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                        return;
                    }
                    if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                        return;
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // Same single 5-second attempt and no caching as requestGet.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        try {
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(stringRequest, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Same error-code mapping as requestGetWithError, but the caller's tagId is echoed back in
     * onSuccess. That lets a listener shared by several requests tell which one answered.
     */
    public void requestGetWithTag(String url, final String tag, boolean isCancelRequest, final WeatherListener listener, final RequestType requestType, final String tagId) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // decodeString runs separately for the log and for onSuccess, so the listener gets
                // its own decoded result.
                DebugLog.logd("response: " + WeatherUtils.decodeString(response));
                if (listener != null) {
                    listener.onSuccess(requestType, WeatherUtils.decodeString(response), tagId);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (listener != null) {
                    // Same order and codes as requestGetWithError. The last ParseError branch
                    // needs no return because nothing follows it.
                    if (error instanceof TimeoutError) {
                        listener.onError(requestType, 408, "Network Error");
                        return;
                    } else if (error instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "Network Error");
                        return;
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "Network Error");
                        return;
                    }
                    if (error instanceof ServerError) {
                        listener.onError(requestType, 100, "Network Error");
                        return;
                    }
                    if (error instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                        return;
                    }
                    if (error instanceof ParseError) {
                        listener.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        try {
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(stringRequest, tag);
            // The timing log sits inside the try here, so it is skipped when enqueueing throws; in
            // requestGet it always runs.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception e) {
        }
    }

    /**
     * The raw body, not run through decodeString, goes to onResult(true, body), and any error goes
     * to onResult(false, error.toString()), so here the flag alone separates success from failure.
     * No retry policy is set, so Volley's default timeout and retry count apply instead of the
     * single 5-second attempt used by the other methods.
     */
    public void requestGetWithContext(final Context context, String url, final String tag, boolean isCancelRequest, final ResponseCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResult(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String parsed = new String(response.data, "UTF-8");
                    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);
        try {
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addRequest(stringRequest, tag);
        } catch (Exception e) {
        }
    }
}
