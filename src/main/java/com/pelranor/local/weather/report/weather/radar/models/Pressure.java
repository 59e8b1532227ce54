/*
 * Declares four pressure units, each carrying a string value equal to its own name.
 */
package com.pelranor.local.weather.report.weather.radar.models;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;
    public String getValue() {
        return value;
    }

    Pressure(String value){this.value = value;}

    /**
     * Builds display labels in declaration order through WeatherUtils, so list index matches
     * ordinal: index 0 is mmHg and index 3 is mbar.
     */
    public static List<String> getList(Context context) {
        List<String> list= new ArrayList<>();
        for(Pressure pressure : values())
            list.add(WeatherUtils.getPressureUnit(context, pressure));
        return list;
    }
}
