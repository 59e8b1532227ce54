/*
 * Builds the fixed list of radar layer choices shown to the user. Each choice pairs a localized
 * label, a layer key taken from the nested enum, and an inactive and an active icon.
 */
package com.pelranor.local.weather.report.weather.radar.units;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarTypes {

    /**
     * Returns a new list of eleven entries on every call. List order follows the add calls below,
     * so moving a line reorders the choices.
     */
    public static List<RadarType> buildRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        // The layer key is the enum constant's name, because RadarLayer does not override
        // toString. For example, TEMPERATURE yields "TEMPERATURE".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_temperature), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_fell_live), RadarLayer.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        // RADAR and PRECIPITATION_RATE share the same rain icons and differ only in label and key.
        radarTypes.add(new RadarType(context.getString(R.string.lbl_radar), RadarLayer.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_forecast), RadarLayer.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_speed), RadarLayer.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_wind_gust), RadarLayer.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_dew_point), RadarLayer.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_index_uv), RadarLayer.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_msl_pressure), RadarLayer.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // The regex removes every colon from the ozone label, so a label such as "Ozone:" becomes
        // "Ozone".
        radarTypes.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarLayer.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_emoji), RadarLayer.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return radarTypes;
    }

    /**
     * The constant names are the keys handed to RadarType, so renaming or reordering a constant
     * changes the key string or the list it feeds.
     */
    enum RadarLayer {

        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI
    }
}
