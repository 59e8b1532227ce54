/*
 * Receives final results: success with response text and an extra string, or an error code and
 * message.
 */
package com.pelranor.local.weather.report.weather.radar.network;

public interface WeatherListener {
    void onSuccess(RequestType requestType, String response, String extra);

    void onError(RequestType requestType, int errorCode, String errorMsg);
}
