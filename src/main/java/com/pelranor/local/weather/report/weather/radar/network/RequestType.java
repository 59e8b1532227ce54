/*
 * Tags that tell a WeatherListener which kind of request produced a callback.
 */
package com.pelranor.local.weather.report.weather.radar.network;

public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER
}
