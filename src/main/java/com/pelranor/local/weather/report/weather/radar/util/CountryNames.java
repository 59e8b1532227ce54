package com.pelranor.local.weather.report.weather.radar.util;

/**
 * English country names, as the IP-location service gives them, that have a city list in the
 * assets (cities/<name>.txt).
 */
public class CountryNames {
    public static String[] countryNames = {
            "Australia", "France", "Germany", "Japan", "United Kingdom", "United States", "Vietnam"
    };
}
