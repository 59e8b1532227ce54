package com.pelranor.local.weather.report.weather.radar.models.location;

import java.io.Serializable;

/** The geometry of a geocoding result: its location (Gson name "location"). */
public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
