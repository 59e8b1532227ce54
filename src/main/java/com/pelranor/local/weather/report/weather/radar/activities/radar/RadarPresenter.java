/*
 * Supplies the radar screen's address and unit settings to a RadarView. start runs loadSettings,
 * which picks F or C and a wind unit and hands an AppSettings to the view, then updateAddress,
 * which shows the address if one was given. RadarActivity attaches itself before calling start, so
 * both results reach it.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.base.BasePresenter;
import com.pelranor.local.weather.report.weather.radar.models.AppSettings;
import com.pelranor.local.weather.report.weather.radar.units.RadarTypeUtils;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class RadarPresenter extends BasePresenter<RadarView> {
    private Context context;
    private String address = "";
    private AppSettings settings;
    private double lat = 0;
    private double lng = 0;
    private int retryCount = 0;
    private String tempUnit = "", windUnit = "";

    /**
     * Boxed Double parameters are unboxed into the primitive fields, so a null latitude or
     * longitude would throw.
     */
    RadarPresenter(Context context, String address, Double lat, Double lng) {
        this.context = context;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
    }

    void start() {
        loadSettings();
        updateAddress();
    }

    private void updateAddress() {
        // A null address, as when the intent had no ADDRESS_NAME, shows nothing; errors from the
        // view call are logged rather than thrown.
        try {
            if (address != null) {
                getView().showAddress(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
        windUnit = RadarTypeUtils.getWindSpeedUnit(context);
        settings = new AppSettings(tempUnit, windUnit);
        if (getView() != null) {
            getView().onSettingsLoaded(settings);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }
}
