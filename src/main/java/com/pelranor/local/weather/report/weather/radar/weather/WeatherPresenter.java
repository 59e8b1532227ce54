package com.pelranor.local.weather.report.weather.radar.weather;

import com.pelranor.local.weather.report.weather.radar.fragments.BaseWeatherFragment;

/**
 * Presenter of a weather fragment; it keeps the fragment it serves.
 */
public class WeatherPresenter {

    private final BaseWeatherFragment view;

    public WeatherPresenter(BaseWeatherFragment view) {
        this.view = view;
    }
}
