/*
 * Declares the precipitation units mm and in, each carrying a string value equal to its own name.
 */
package com.pelranor.local.weather.report.weather.radar.models;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;
    public String getValue() {
        return value;
    }

    Precipitation(String value){this.value = value;}

    /**
     * Builds display labels in declaration order by asking WeatherUtils for each constant's unit
     * text, so index 0 is mm and index 1 is in.
     */
    public static List<String> getList(Context context) {
        List<String> list= new ArrayList<>();
        for(Precipitation precipitation : values())
            list.add(WeatherUtils.getPrecipitationUnit(context, precipitation));
        return list;
    }
}
