/*
 * Plain holder for one address component: long and short names plus type tags.
 */
package com.pelranor.local.weather.report.weather.radar.models.address;

import java.util.ArrayList;

public class Components{
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
