/*
 * Callback a layer picker uses to report the chosen RadarType to its host.
 */
package com.pelranor.local.weather.report.weather.radar.activities.radar;

import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
