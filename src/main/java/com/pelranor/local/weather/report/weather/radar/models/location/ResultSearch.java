package com.pelranor.local.weather.report.weather.radar.models.location;

import java.util.ArrayList;

/** A geocoding answer: its results (Gson name "results"). */
public class ResultSearch {
    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
