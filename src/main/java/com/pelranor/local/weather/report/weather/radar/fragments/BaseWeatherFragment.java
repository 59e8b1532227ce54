/*
 * Base class for the weather fragments. It gives empty implementations of the network, touch,
 * clock and weather-data callbacks for subclasses to override, reads display preferences and shows
 * toasts. onCreate builds a WeatherPresenter around the fragment and registers it with three
 * AdViewHolder holders, and onDestroy unregisters it from the same three. A subclass that
 * overrides either method must still call super.
 */
package com.pelranor.local.weather.report.weather.radar.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelranor.local.weather.report.weather.radar.MainActivity;
import com.pelranor.local.weather.report.weather.radar.activities.BaseActivity;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.weather.AdViewHolder;
import com.pelranor.local.weather.report.weather.radar.weather.WeatherPresenter;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.touch.PageTouchListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.clock.ClockTickListener;
import com.pelranor.local.weather.report.weather.radar.weather.listeners.data.WeatherDataListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener, PageTouchListener, ClockTickListener, WeatherDataListener {
    /**
     * Set once, in the constructor, from MainActivity.getInstance(); later changes to that
     * instance are not picked up here.
     */
    public MainActivity mainActivity;

    /**
     * Created in onCreate, so it is null before that call.
     */
    private WeatherPresenter presenter;

    public BaseWeatherFragment() {
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new WeatherPresenter(this);
        AdViewHolder.eventBusHelper.register(this);
        AdViewHolder.analyticsTracker.register(this);
        AdViewHolder.timeFormatUpdater.register(this);
    }


    @Override
    public void onDestroy() {
        AdViewHolder.eventBusHelper.unregister(this);
        AdViewHolder.analyticsTracker.unregister(this);
        AdViewHolder.timeFormatUpdater.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the activity that BaseActivity reports as current rather than the attached host, so
     * the preference readers below go through whichever activity is current.
     */
    @Override
    public Context getContext() {
        return BaseActivity.getCurrentActivity();
    }

    /* Preference settings */
    public boolean isTwelveHourFormat() {
        // Preferences are stored as strings, and Boolean.parseBoolean yields true only for "true"
        // in any letter case. A missing (null) or any other value reads as false, and the same
        // holds for the two methods below.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    public void showToast(String message) {
        // Concatenating with an empty string turns a null message into the text "null". The toast
        // uses the MainActivity instance, not getContext.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * The callbacks from here down do nothing in this class; subclasses override the ones they
     * need, as HourlyWeatherFragment does for onSuccess and onError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType type, String data, String address_name) {

    }

    @Override
    public void onError(RequestType type, int code, String error) {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void updateClock() {

    }
}
