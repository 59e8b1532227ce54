/*
 * Maps radar layer names to query keys, unit labels, unit query parameters and display entries.
 * Layer names are the RadarLayer constant names, matched case-insensitively throughout. Each
 * unit-dependent method reads the user's stored unit codes through the getters at the bottom, so a
 * layer's label and its query parameter come from the same setting. getRadarTypes builds the
 * selectable list, and getLayerLabel returns the same title each entry carries, so the two stay in
 * step.
 */
package com.pelranor.local.weather.report.weather.radar.units;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.R;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.models.Precipitation;
import com.pelranor.local.weather.report.weather.radar.models.Pressure;
import com.pelranor.local.weather.report.weather.radar.models.WindSpeed;
import com.pelranor.local.weather.report.weather.radar.models.radar.RadarType;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeUtils {
    /**
     * Fallback layer name, "WIND". toQueryKey returns its key "wind" for unknown input.
     */
    public static String defaultLayer = RadarTypeUtils.RadarLayer.WIND.toString();

    /**
     * Null gives "", a known layer gives its short key (HUMIDITY gives "rh"), and anything else
     * gives defaultLayer's key.
     */
    public static String toQueryKey(String type) {
        // Null is the only input not mapped to a layer key; an empty or unknown string falls
        // through to the default.
        if (type == null) {
            return "";
        }

        // Layers match in any case, as the home page passes them lower-cased.
        if (type.equalsIgnoreCase(RadarLayer.WIND.toString())) {
            return "wind";
        } else if (type.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            return "rain";
        } else if (type.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            return "temp";
        } else if (type.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            return "clouds";
        } else if (type.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())) {
            return "rh";
        } else if (type.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            return "pressure";
        } else if (type.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            return "waves";
        } else if (type.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            return "currents";
        }

        // This recursion ends at once only while defaultLayer holds one of the names matched
        // above; with "WIND" it returns "wind".
        return toQueryKey(defaultLayer);
    }

    /**
     * Returns the unit text shown beside a layer, e.g. "°F" for TEMPERATURE when the temperature
     * setting is Fahrenheit. HUMIDITY, unrecognised layers and null inputs all get the empty
     * label.
     */
    public static String getUnitLabel(Context context, String layer) {
        String label = "";
        if (context == null || layer == null) {
            return label;
        }

        // Temperature is the only unit read through WeatherUtils instead of the index getters
        // below.
        if (layer.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            if (WeatherUtils.isFahrenheit(context)) {
                return "°F";
            } else {
                return "°C";
            }

        } else if (layer.equalsIgnoreCase(RadarLayer.WIND.toString()) || layer.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            // CURRENTS shares wind's speed units. Each branch calls getWindSpeedUnit again,
            // re-reading the preference. Stored code 2 gives "m/s", and anything that is neither
            // Mph nor Ms gives "km/h".
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            } else {
                return "km/h";
            }
        } else if (layer.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            // Any stored pressure value other than inHg, mmHg or mbar falls through to "hPa" (so does
            // atm); a missing value defaults to hPa.
            if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mBar";
            } else {
                return "hPa";
            }
        } else if (layer.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            // Cloud units follow the wind speed setting
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (layer.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            // Only the inch setting switches to "in"; code 0 gives "mm".
            if (getPrecipitationUnit(context)
                    .equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            } else {
                return "mm";
            }
        } else if (layer.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            // Wave heights also follow the wind speed setting: imperial speed means feet, anything
            // else means metres.
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            } else {
                return "m";
            }
        }

        return label;
    }

    /**
     * Builds one query parameter carrying the layer's unit, to be appended to a URL: TEMPERATURE
     * in Celsius gives "&metric=C", WIND in m/s gives "&metricWind=ms". A null context or layer
     * gives "". HUMIDITY or an unknown layer gives a bare "&", because the ampersand is added
     * before any layer check.
     */
    public static String getUnitQuery(Context context, String layer) {
        String unit = "";
        if (context == null || layer == null) {
            return unit;
        }
        StringBuilder sbUnit = new StringBuilder();
        sbUnit.append("&");
        if (layer.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            sbUnit.append("metric=");
            if (WeatherUtils.isFahrenheit(context)) {
                sbUnit.append("F");
            } else {
                sbUnit.append("C");
            }
        }

        // These ifs are separate rather than chained, but a layer name equals at most one
        // constant, so at most one name=value pair is appended.
        if (layer.equalsIgnoreCase(RadarLayer.WIND.toString()) || layer.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            sbUnit.append("metricWind=");
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                sbUnit.append("mph");
            } else if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Ms.toString())) {
                // Wind in m/s is sent as "ms", not as the "m/s" label text.
                sbUnit.append("ms");
            } else {
                sbUnit.append("kmh");
            }
        }

        if (layer.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            sbUnit.append("metricPressure=");
            if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.inHg.toString())) {
                sbUnit.append("inHg");
            } else if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.mmHg.toString())) {
                sbUnit.append("mmHg");
            } else if (getPressureUnit(context)
                    .equalsIgnoreCase(Pressure.mbar.toString())) {
                sbUnit.append("mBar");
            } else {
                sbUnit.append("hPa");
            }
        }

        if (layer.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            sbUnit.append("metricClouds=");
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                sbUnit.append("in");
            } else {
                sbUnit.append("mm");
            }
        }
        if (layer.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            sbUnit.append("metricRain=");
            if (getPrecipitationUnit(context)
                    .equalsIgnoreCase(Precipitation.in.toString())) {
                sbUnit.append("in");
            } else {
                sbUnit.append("mm");
            }
        }
        if (layer.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            sbUnit.append("metricWaves=");
            if (getWindSpeedUnit(context)
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                sbUnit.append("ft");
            } else {
                sbUnit.append("m");
            }
        }

        // trim leaves the built string unchanged, because nothing appended contains spaces.
        return sbUnit.toString().trim();
    }

    /**
     * Returns a new list of all eight layers in RadarLayer order, each with its localised title,
     * its layer name, and its normal and active icons. Unlike the other helpers it has no null
     * check, so context must be non-null.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();

        // replaceAll removes every colon from the wind string, so a title such as "Wind:" becomes
        // "Wind"; the humidity title below is handled the same way.
        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""),
                RadarLayer.WIND.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow),
                RadarLayer.RAIN.toString(),
                R.drawable.ic_rain,
                R.drawable.ic_rain_active));

        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature),
                RadarLayer.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar,
                R.drawable.ic_temperature_radar_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds),
                RadarLayer.CLOUDS.toString(),
                R.drawable.ic_clouds_radar,
                R.drawable.ic_clouds_radar_active));

        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""),
                RadarLayer.HUMIDITY.toString(),
                R.drawable.ic_humidity,
                R.drawable.ic_humidity_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure),
                RadarLayer.PRESSURE.toString(),
                R.drawable.ic_perssure,
                R.drawable.ic_perssure_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves),
                RadarLayer.WAVES.toString(),
                R.drawable.ic_waves,
                R.drawable.ic_waves_active));

        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents),
                RadarLayer.CURRENTS.toString(),
                R.drawable.ic_currents,
                R.drawable.ic_currents_active));

        return radarTypes;
    }

    /**
     * Gives the same titles getRadarTypes uses, so a stored layer name can be turned back into its
     * display text. Unknown names and null inputs give "".
     */
    public static String getLayerLabel(Context context, String layer) {
        if (context == null || layer == null) {
            return "";
        }

        if (layer.equalsIgnoreCase(RadarLayer.WIND.toString())) {
            return context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (layer.equalsIgnoreCase(RadarLayer.RAIN.toString())) {
            return context.getString(R.string.lbl_rain_snow);
        } else if (layer.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())) {
            return context.getString(R.string.settings_temperature);
        } else if (layer.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            return context.getString(R.string.lbl_clouds);
        } else if (layer.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())) {
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (layer.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            return context.getString(R.string.lbl_pressure);
        } else if (layer.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            return context.getString(R.string.lbl_waves);
        } else if (layer.equalsIgnoreCase(RadarLayer.CURRENTS.toString())) {
            return context.getString(R.string.lbl_currents);
        }

        return "";
    }

    /**
     * The user's units as SettingActivity stores them (int codes), under the unit enum names compared
     * above: wind 0 km/h, 1 mph, 2 m/s; pressure 0 mmHg, 1 hPa, 2 atm, 3 mbar; precipitation 0 mm, 1 in.
     */
    public static String getWindSpeedUnit(Context context) {
        // The stored code indexes the array directly, so it must lie in 0 to 2. With the default
        // argument 0, the result is "Kmh".
        return new String[]{"Kmh", "Mph", "Ms"}[PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0)];
    }

    static String getPressureUnit(Context context) {
        // Default argument 1 selects "hPa"; the stored code must lie in 0 to 3.
        return new String[]{"mmHg", "hPa", "atm", "mbar"}[PreferenceHelper.getIntSPR("key_pressure_unit", context, 1)];
    }

    static String getPrecipitationUnit(Context context) {
        // Default argument 0 selects "mm"; only codes 0 and 1 are valid indexes.
        return new String[]{"mm", "in"}[PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0)];
    }

    /**
     * The constant names are the layer identifiers passed around as strings via toString(). Every
     * lookup compares names, not ordinals, and getRadarTypes fixes its own order.
     */
    public enum RadarLayer {
        WIND, RAIN, TEMPERATURE, CLOUDS, HUMIDITY, PRESSURE, WAVES, CURRENTS
    }
}
