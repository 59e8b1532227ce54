// Stands in for the weather service: the proxy api.php (types 1, 2, 4, 5 in the app's wire encoding) and the IP-location service (/me).
package weatherservice;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves on 127.0.0.1 at an ephemeral port. Forecasts are computed from the place and the time asked
 * for; geocoding and the IP location come from places.tsv (name, admin area, country, country code,
 * lat, lng). Anything it cannot answer (bad param, unknown type, latitude out of range, wrong key) is
 * refused with an HTTP error.
 */
public class WeatherService {
    public static final String KEY = "stand-in-key";
    static final List<String[]> PLACES = new ArrayList<>();

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(WeatherService.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) if (!line.isEmpty()) PLACES.add(line.split("\t"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final HttpServer server;
    private final String[] place;

    /** Starts the service; the IP-location service answers the named place. */
    public WeatherService(String placeName) throws IOException {
        place = find(placeName).get(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery(), body;
        boolean me = ex.getRequestURI().getPath().equals("/me");
        try {
            if (me) {
                body = !("auth=" + KEY).equals(query) ? null : String.format(Locale.US, "{\"city\":\"%s\",\"country\":\"%s\",\"country_code\":\"%s\",\"latitude\":%s,\"longitude\":%s}", place[0], place[2], place[3], place[4], place[5]);
            } else {
                body = answer(WeatherUtils.decodeString(URLDecoder.decode(query.substring(query.indexOf("param=") + 6), "UTF-8")));
                // the app URL-decodes what it unzips, and reads the body as plain Base64
                body = body == null ? null : URLDecoder.decode(WeatherUtils.encodeString(WeatherUtils.urlEncode(body)), "UTF-8");
            }
        } catch (RuntimeException e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(body != null ? 200 : me ? 401 : 400, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** query: version=1&type=N&app_id=...&request=target URL */
    private static String answer(String query) {
        String type = query.replaceAll("(?s).*?type=(\\d+).*", "$1"), request = query.substring(query.indexOf("request=") + 8);
        switch (type) {
            case "1":
                return KEY;
            case "2":
            case "5":
                String[] p = request.substring(request.lastIndexOf('/') + 1).split(",");
                double lat = Double.parseDouble(p[0]), lng = Double.parseDouble(p[1]);
                if (Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
                // Weather here is worked out from formulas of latitude, longitude and time, not
                // from observed or modelled data, so the same coordinates and timestamp always
                // give the same forecast, unlike a real forecast service.
                return forecast(lat, lng, p.length > 2 ? Long.parseLong(p[2]) : System.currentTimeMillis() / 1000, p.length > 2);
            case "4":
                List<String[]> found = new ArrayList<>();
                String latlng = request.replaceAll("(?s).*?latlng=([^&]*).*", "$1"), address = request.replaceAll("(?s).*?address=([^&]*).*", "$1");
                if (!latlng.equals(request)) {
                    String[] ll = latlng.split(",");
                    String[] nearest = PLACES.get(0);
                    // Reverse geocoding picks the nearest row of places.tsv by plain distance in
                    // degrees, however far away it is, so a point in open ocean still gets a city
                    // and this branch never reports ZERO_RESULTS; a real reverse geocoder names
                    // what lies at the point itself.
                    for (String[] c : PLACES) if (dist(c, ll) < dist(nearest, ll)) nearest = c;
                    found.add(nearest);
                } else if (!address.equals(request)) found = find(address);
                StringBuilder results = new StringBuilder();
                for (String[] c : found) results.append(results.length() > 0 ? "," : "").append(String.format(Locale.US, "{\"formatted_address\":\"%1$s, %2$s, %3$s\",\"address_components\":["
                        + "{\"long_name\":\"%1$s\",\"short_name\":\"%1$s\",\"types\":[\"locality\",\"political\"]},"
                        + "{\"long_name\":\"%2$s\",\"short_name\":\"%2$s\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
                        + "{\"long_name\":\"%3$s\",\"short_name\":\"%4$s\",\"types\":[\"country\",\"political\"]}],"
                        + "\"geometry\":{\"location\":{\"lat\":%5$s,\"lng\":%6$s}}}", (Object[]) c));
                return "{\"results\":[" + results + "],\"status\":\"" + (found.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
        }
        return null;
    }

    /** Places whose name is in the text asked for, or contains it. */
    static List<String[]> find(String text) {
        List<String[]> found = new ArrayList<>();
        String t = text.trim().toLowerCase(Locale.US);
        for (String[] c : PLACES) if (!t.isEmpty() && (t.contains(c[0].toLowerCase(Locale.US)) || c[0].toLowerCase(Locale.US).contains(t))) found.add(c);
        return found;
    }

    private static double dist(String[] c, String[] ll) {
        return Math.hypot(Double.parseDouble(c[4]) - Double.parseDouble(ll[0]), Double.parseDouble(c[5]) - Double.parseDouble(ll[1]));
    }

    /** Forecast-shaped JSON at time t (unix s): 48 hours and 8 days from now, or (oneDay) that day's 24 hours and 1 day. */
    static String forecast(double lat, double lng, long t, boolean oneDay) {
        // The zone offset is longitude divided by 15 and rounded (longitude -74 gives -5, reported
        // as Etc/GMT+5), with no daylight saving. A real forecast gives the place's own regional
        // zone, so local hours and midnights here can differ from real ones.
        int offset = (int) Math.round(lng / 15);
        long midnight = Math.floorDiv(t + offset * 3600L, 86400) * 86400 - offset * 3600L, start = oneDay ? midnight : t / 3600 * 3600;
        StringBuilder hours = new StringBuilder(), days = new StringBuilder();
        for (int i = 0; i < (oneDay ? 24 : 48); i++) hours.append(i > 0 ? ",{" : "{").append(point(lat, lng, start + i * 3600L, offset, start + i * 3600L)).append('}');
        for (int i = 0; i < (oneDay ? 1 : 8); i++) {
            long day = midnight + i * 86400L;
            double min = 999, max = -999, doy = (day / 86400.0) % 365.25;
            for (long h = day; h < day + 86400; h += 3600) {
                min = Math.min(min, temperature(lat, lng, h, offset));
                max = Math.max(max, temperature(lat, lng, h, offset));
            }
            double daylight = Math.max(2, Math.min(22, 12 + 4 * lat / 60 * Math.cos(2 * Math.PI * (doy - 172) / 365.25)));
            days.append(i > 0 ? ",{" : "{").append(point(lat, lng, day + 12 * 3600, offset, day)).append(String.format(Locale.US,
                    ",\"temperatureMin\":%.2f,\"temperatureMax\":%.2f,\"apparentTemperatureMax\":%.2f,\"sunriseTime\":%d,\"sunsetTime\":%d}",
                    min, max, max - 2, day + (long) ((12 - daylight / 2) * 3600), day + (long) ((12 + daylight / 2) * 3600)));
        }
        String timezone = offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        return String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"timezone\":\"%s\",\"offset\":%d,\"currently\":{%s},\"hourly\":{\"data\":[%s]},\"daily\":{\"data\":[%s]}}",
                lat, lng, timezone, offset, point(lat, lng, t, offset, t), hours, days);
    }

    /** Degrees F: colder away from the equator, seasons by hemisphere, warmest at 15:00 local. */
    public static double temperature(double lat, double lng, long t, int offset) {
        double hour = ((t / 3600.0 + offset) % 24 + 24) % 24, doy = (t / 86400.0) % 365.25;
        return 84 - 0.5 * Math.abs(lat) + 0.25 * lat * Math.cos(2 * Math.PI * (doy - 196) / 365.25) + 9 * Math.sin(2 * Math.PI * (hour - 9) / 24) + 3 * Math.sin(lng);
    }

    /** The fields of one forecast point, the weather at time t, labelled with time label. */
    static String point(double lat, double lng, long t, int offset, long label) {
        double hour = ((t / 3600.0 + offset) % 24 + 24) % 24, temp = temperature(lat, lng, t, offset);
        double cloud = 0.5 + 0.5 * Math.sin(lat + lng + t / 21600.0), humidity = 0.55 + 0.3 * Math.cos(2 * Math.PI * hour / 24);
        double wind = 5 + 4 * Math.abs(Math.sin(lng + t / 43200.0)), chance = Math.max(0, cloud - 0.75) * 4;
        boolean day = hour >= 6 && hour < 19;
        String type = temp < 32 ? "snow" : "rain";
        String icon = chance > 0.5 ? type : cloud > 0.7 ? "cloudy" : cloud > 0.35 ? (day ? "partly-cloudy-day" : "partly-cloudy-night") : day ? "clear-day" : "clear-night";
        String summary = icon.substring(0, 1).toUpperCase(Locale.US) + icon.substring(1).replaceAll("-(day|night)$", "").replace('-', ' ');
        return String.format(Locale.US, "\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"precipIntensity\":%.3f,\"precipProbability\":%.2f,\"precipType\":\"%s\","
                        + "\"temperature\":%.2f,\"apparentTemperature\":%.2f,\"dewPoint\":%.2f,\"humidity\":%.2f,\"pressure\":%.1f,\"windSpeed\":%.2f,\"windBearing\":%d,\"cloudCover\":%.2f,\"uvIndex\":%d",
                label, summary, icon, chance * 0.1, chance, type, temp, temp - wind * 0.3, temp - (1 - humidity) * 36, humidity, 1013 + 8 * Math.sin(lat + t / 86400.0),
                wind, (int) (((lng * 7 + t / 720.0) % 360 + 360) % 360), cloud, day ? (int) (10 * (1 - cloud) * Math.sin(Math.PI * (hour - 6) / 13)) : 0);
    }
}
