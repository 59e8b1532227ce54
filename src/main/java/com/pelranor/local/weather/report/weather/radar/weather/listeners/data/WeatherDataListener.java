package com.pelranor.local.weather.report.weather.radar.weather.listeners.data;

/**
 * Told by AdViewHolder.EventBusHelper when the temperature unit changes.
 */
public interface WeatherDataListener {
    default void onTemperatureUnitChanged() {
    }
}
