/*
 * View contract for the radar screen: RadarPresenter pushes the address and unit settings here,
 * and layer picks arrive through RadarTypeListener.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import com.pelranor.local.weather.report.weather.radar.base.MvpView;
import com.pelranor.local.weather.report.weather.radar.models.AppSettings;

public interface RadarView extends RadarTypeListener, MvpView {
    void showAddress(String value);
    void onSettingsLoaded(AppSettings settings);
}
