package com.pelranor.local.weather.report.weather.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/** The daily block of a forecast answer. */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
