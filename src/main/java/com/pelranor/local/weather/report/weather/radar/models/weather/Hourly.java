package com.pelranor.local.weather.report.weather.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/** The hourly block of a forecast answer. */
public class Hourly implements Serializable {
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
