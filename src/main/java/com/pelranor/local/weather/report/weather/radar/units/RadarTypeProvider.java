/*
 * Picks the radar layer list, using RadarTypeUtils while the static flag useExtendedTypes is true
 * and the fixed list from RadarTypes otherwise.
 */
package com.pelranor.local.weather.report.weather.radar.units;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;

import java.util.List;

public class RadarTypeProvider {

    public static boolean useExtendedTypes = true;

    public static List<RadarType> getRadarTypes(Context context) {
        if (useExtendedTypes)
            return RadarTypeUtils.getRadarTypes(context);
        return RadarTypes.buildRadarTypes(context);
    }
}
