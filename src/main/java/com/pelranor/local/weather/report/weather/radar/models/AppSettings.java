/*
 * Holds temperature and wind speed unit strings, which stay "C" and "Kmh" when the no-argument
 * constructor is used.
 */
package com.pelranor.local.weather.report.weather.radar.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings(){

    }

    public AppSettings(String temperature, String windSpeed){
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
