/*
 * Lists event kinds; its single constant marks a weather news status change.
 */
package com.pelranor.local.weather.report.weather.radar.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
