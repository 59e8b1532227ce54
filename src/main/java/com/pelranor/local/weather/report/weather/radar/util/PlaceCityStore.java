/*
 * Keeps two kinds of location data. Geocoded places are stored as one JSON object in shared
 * preferences under "GEO_PLACES", keyed by "lat,lon". City lists come from delimited text and are
 * parsed into FamousCity or LocalCity rows for ApplicationModules. savePlace writes in the
 * background while getPlace reads on the caller's thread, so a lookup right after a save may not
 * see it yet. cacheDefaultCities loads a country's city file through insertLocalCities only when
 * no local cities are stored.
 */
package com.pelranor.local.weather.report.weather.radar.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.models.FamousCity;
import com.pelranor.local.weather.report.weather.radar.models.GeoPlace;
import com.pelranor.local.weather.report.weather.radar.models.LocalCity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceCityStore {

    /**
     * Returns at once, and the write runs on AsyncTask's thread pool. A place whose key already
     * exists is left unchanged, so the first save for a coordinate pair wins.
     */
    public static void savePlace(final Context context, final GeoPlace place) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... args) {
                String strPlaces = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject placesJson = new JSONObject(strPlaces);
                    StringBuilder placeKey = new StringBuilder();
                    // The key is built from the double values, for example latitude 1.5 and
                    // longitude 2.25 give "1.5,2.25". getPlace must receive strings spelled the
                    // same way.
                    placeKey.append(place.latitude)
                            .append(",")
                            .append(place.longitude);
                    if (!placesJson.has(placeKey.toString().trim())) {
                        Gson gson = new Gson();
                        // The place goes through Gson and then into a JSONObject, so it is stored
                        // as a nested object rather than as an escaped string.
                        JSONObject placejson = new JSONObject(gson.toJson(place));
                        DebugLog.loge("Save Place:\n" + placejson.toString());
                        placesJson.put(placeKey.toString().trim(), placejson);
                        SharedPreference.setString(context, "GEO_PLACES", placesJson.toString());
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks the place up by the exact text "lat,lon". A different spelling such as "1.50" for 1.5
     * misses the entry. Returns null when the entry is absent or when parsing fails.
     */
    public static GeoPlace getPlace(Context context, String lat, String lon) {
        GeoPlace place = null;
        StringBuilder sbPlace = new StringBuilder();
        String strPlaces = SharedPreference.getString(context, "GEO_PLACES", "{}");
        sbPlace.append(lat)
                .append(",")
                .append(lon);
        try {
            JSONObject placesJson = new JSONObject(strPlaces);
            if (placesJson.has(sbPlace.toString().trim())) {
                JSONObject placeJSon = placesJson.getJSONObject(sbPlace.toString().trim());
                Type type = new TypeToken<GeoPlace>(){}.getType();
                Gson gson = new Gson();
                place = gson.fromJson(String.valueOf(placeJSon), type);
                DebugLog.loge("Get Place:\n" + placeJSon);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return place;
    }

    /**
     * Does nothing for a null context or an empty country. Otherwise it compares the country with
     * CountryNames.countryNames, ignoring case, and stops at the first match.
     */
    public static void cacheDefaultCities(Context context, String countryName) {
        try {
            if (context == null || countryName == null || countryName.isEmpty()) {
                return;
            }
            for (int i = 0; i < CountryNames.countryNames.length; i++) {
                if (CountryNames.countryNames[i].equalsIgnoreCase(countryName)) {
                    List<LocalCity> localCities = ApplicationModules.getInstants().getLocalCities(context);
                    // The file is read and inserted only when the local city table is null or
                    // empty, so repeated calls do not insert the cities again.
                    if (localCities == null || localCities.isEmpty()) {
                        String cityData = WeatherUtils.readCityFile(context, countryName);
                        insertLocalCities(context, cityData);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Parses every record and inserts the whole list in one call, even when every record was
     * skipped.
     */
    public static void insertFamousCities(Context context, String data) {
        try {
            DebugLog.logd("insertFamousCities: \n" + data);
            if (context == null || data == null || data.isEmpty()) {
                return;
            }
            // Records are separated by "[dev]", fields by ';': [1] country, [2] city, [3] lat, [4] lon
            String cities[] = data.split("\\[dev\\]");
            List<FamousCity> famousCities = new ArrayList<>();
            for (int i = 0; i < cities.length; i++) {
                try {
                    // A record with a bad number or fewer than 5 fields is skipped alone.
                    String cityInfo[] = cities[i].split("\\;");
                    // Field 0 is never read, and all double quotes are stripped from each field
                    // used.
                    String countryName = cityInfo[1].replaceAll("\"", "");
                    String cityName = cityInfo[2].replaceAll("\"", "");
                    // A city whose name equals its country is shown by the country alone. For
                    // example, the fields ;"A";"B";"1.5";"2.5" give "B, A" with latitude 1.5.
                    String addressName = countryName;
                    if (!cityName.equals(countryName)) {
                        addressName = cityName + ", " + countryName;
                    }
                    double lat = Double.parseDouble(cityInfo[3].replaceAll("\"", ""));
                    double lon = Double.parseDouble(cityInfo[4].replaceAll("\"", ""));
                    FamousCity city = new FamousCity();
                    city.address_name = addressName;
                    // search_name holds the address with accents removed by
                    // WeatherUtils.removeAccents.
                    city.search_name = WeatherUtils.removeAccents(addressName);
                    city.city_name = cityName;
                    city.country_name = countryName;
                    city.latitude = lat;
                    city.longitude = lon;
                    famousCities.add(city);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            ApplicationModules.getInstants().insertFamousCity(context, famousCities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Same record format and skipping as insertFamousCities, but the address is always "city,
     * country", even when both names are equal.
     */
    public static void insertLocalCities(Context context, String data) {
        try {
            if (context == null || data == null || data.isEmpty()) {
                return;
            }
            String cities[] = data.split("\\[dev\\]");
            List<LocalCity> localCities = new ArrayList<>();
            for (int i = 0; i < cities.length; i++) {
                try {
                    String cityInfo[] = cities[i].split("\\;");
                    String countryName = cityInfo[1].replaceAll("\"", "");
                    String cityName = cityInfo[2].replaceAll("\"", "");
                    String addressName = cityName + ", " + countryName;
                    double lat = Double.parseDouble(cityInfo[3].replaceAll("\"", ""));
                    double lon = Double.parseDouble(cityInfo[4].replaceAll("\"", ""));

                    LocalCity city = new LocalCity();
                    city.address_name = addressName;
                    city.search_name = WeatherUtils.removeAccents(addressName);
                    city.city_name = cityName;
                    city.country_name = countryName;
                    city.latitude = lat;
                    city.longitude = lon;
                    localCities.add(city);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    DebugLog.loge(e);
                }
            }
            // Inserts the collected list once after the loop, so a bad record drops only itself.
            ApplicationModules.getInstants().insertLocalCities(context, localCities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
