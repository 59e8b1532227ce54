/*
 * Holds fixed switches for logging, weather storage in shared preferences, ads and debug mode,
 * each parsed once from a string literal.
 */
package com.pelranor.local.weather.report.weather.radar;

public final class RadarFlags {

    public static final boolean enableLogging =
        Boolean.parseBoolean("false");
    public static final boolean useSharedPreferenceForWeather =
        Boolean.parseBoolean("false");
    public static final boolean enableAds =
        Boolean.parseBoolean("true");
    public static final boolean enableDebugMode =
        Boolean.parseBoolean("false");
}
