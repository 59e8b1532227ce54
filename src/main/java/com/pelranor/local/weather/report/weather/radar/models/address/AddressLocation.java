package com.pelranor.local.weather.report.weather.radar.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/** One result of a geocoding answer (Gson; JSON names). */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
