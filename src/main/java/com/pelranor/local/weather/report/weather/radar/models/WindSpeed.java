/*
 * Declares five wind speed units, each carrying a string value equal to its own name.
 */
package com.pelranor.local.weather.report.weather.radar.models;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value){this.value = value;}

    /**
     * Builds display labels in declaration order through WeatherUtils, so list index matches
     * ordinal: index 0 is Mph and index 4 is Fts.
     */
    public static List<String> getList(Context context) {
        List<String> list= new ArrayList<>();
        for(WindSpeed windSpeed : values())
            list.add(WeatherUtils.getWindSpeedUnit(context, windSpeed));
        return list;
    }
}
