/*
 * Builds request URLs for the IP lookup service and for a proxy endpoint. The proxy builders
 * assemble a query string of version, numeric type, app id and the target request URL, pass it
 * through WeatherUtils.encodeString, and append the result as the param value of api.php on the
 * proxy host. Each host can be replaced at run time through the system property read by host.
 * Every proxy query is written to the debug log in its unencoded form before the URL is returned.
 */
package com.pelranor.local.weather.report.weather.radar.network;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

    // The system property "weather.service.url" (e.g. "http://127.0.0.1:PORT") points the proxy and IP-location URLs at another server.
    private static String host(String url) {
        // Read on every call, so setting the property changes later URLs without a restart.
        return System.getProperty("weather.service.url", url);
    }

    /**
     * Lookup URL for the caller's own IP; the key is appended as the auth value as given, without
     * encoding.
     */
    public static String buildIpFindUrl(String key) {
        StringBuilder builder = new StringBuilder();
        // Build with official IpFind
        builder.append(host("https://ipfind.co")).append("/me?auth=").append(key);

        return builder.toString();
    }

    /**
     * Proxy request of type 1 whose wrapped target is the IP lookup URL; no caller key is passed
     * in.
     */
    public static String buildApiKeyUrl() {
        StringBuilder builder = new StringBuilder();
        // Build with Platform API
        builder.append("version=").append("1").append("&");
        builder.append("type=").append("1");
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=").append("https://ipfind.co/me?auth=").append("TOH_KEY");

        String encoded = WeatherUtils.encodeString(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        // trim drops leading or trailing whitespace from the joined URL, for example around a host
        // given through the system property.
        return (host("http://weatherproxy.example") + "/api.php?param=" + encoded).trim();
    }

    public static String buildGeocodeLatLngUrl(double latitude, double longitude) {
        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        // DecimalFormat uses the default locale, so the comma replacement turns a value like
        // 10,1235 into 10.1235; with #.#### an input of 10.123456 formats to 10.1235.
        String lat = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String lon = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        // Build with Platform API
        builder.append("version=").append("1").append("&");
        builder.append("type=").append("4");                                                       // MAP if geo coding
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended as Java's default double text, for example 48.8566,2.3522.
        builder.append("latlng=").append(latitude).append(",").append(longitude);
        builder.append("&key=").append("TOH_KEY");

        String encoded = WeatherUtils.encodeString(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (host("http://weatherproxy.example") + "/api.php?param=" + encoded).trim();
    }

    /**
     * Forward geocoding by free text: the address passes through WeatherUtils.urlEncode before it
     * is embedded, and the whole query then through encodeString.
     */
    public static String buildGeocodeAddressUrl(String address) {
        StringBuilder builder = new StringBuilder();
        // Build with Platform API
        builder.append("version=").append("1").append("&");
        builder.append("type=").append("4");                                                       // MAP if geo coding
        builder.append("&app_id=").append("YOUR_APP_ID");
        builder.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        builder.append("address=").append(WeatherUtils.urlEncode(address));
        builder.append("&key=").append("TOH_KEY");

        String encoded = WeatherUtils.encodeString(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (host("http://weatherproxy.example") + "/api.php?param=" + encoded).trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        // #.00 keeps exactly two decimals, so 51.5 becomes 51.50 and 0.5 becomes .50 because #
        // drops a zero integer digit.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String lat = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String lon = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        // Build with Platform API
        builder.append("version=").append("1").append("&");
        builder.append("type=").append("2");                                                       // FORECAST if get future info
        builder.append("&app_id=").append("YOUR_APP_ID");
        //https://api.forecast.io/forecast/API_KEY/LATITUDE,LONGITUDE
        builder.append("&request=").append("https://api.forecast.io/forecast/").append("TOH_KEY").append("/");
        builder.append(latitude).append(",").append(longitude);

        String encoded = WeatherUtils.encodeString(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (host("http://weatherproxy.example") + "/api.php?param=" + encoded).trim();
    }

    /**
     * Same shape as buildForecastUrl but with type 5 and the time value appended as a third part,
     * giving latitude,longitude,time.
     */
    public static String buildHourlyForecastUrl(double latitude, double longitude, long time) {
        StringBuilder builder = new StringBuilder();
        // Build with Platform API
        builder.append("version=").append("1").append("&");
        builder.append("type=").append("5");                                                       // FORECAST if get future info
        builder.append("&app_id=").append("YOUR_APP_ID");
        //https://api.forecast.io/forecast/API_KEY/LATITUDE,LONGITUDE
        builder.append("&request=").append("https://api.forecast.io/forecast/").append("TOH_KEY").append("/");
        builder.append(latitude).append(",").append(longitude).append(",").append(time);

        String encoded = WeatherUtils.encodeString(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (host("http://weatherproxy.example") + "/api.php?param=" + encoded).trim();
    }
}
