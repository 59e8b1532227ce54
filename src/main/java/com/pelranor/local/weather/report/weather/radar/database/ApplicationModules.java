/*
 * Stores and reads the app's data as JSON strings through the SharedPreference and
 * PreferenceHelper helpers: the address list, city lists used for offline search, an index of past
 * search results, and per-location and hourly weather entities serialized with Gson. Address lists
 * live in static caches that getAddressList rebuilds according to a change flag, which it resets
 * to IS_NO_UPDATE after each rebuild. Weather saves run on an AsyncTask that also keeps an
 * id-to-save-time index, later used to prune old entries. A weather read that misses falls back to
 * a legacy single-JSON blob and starts background migrations guarded by the first-time flags.
 */
package com.pelranor.local.weather.report.weather.radar.database;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.RadarFlags;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.models.FamousCity;
import com.pelranor.local.weather.report.weather.radar.models.LocalCity;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.models.location.Location;
import com.pelranor.local.weather.report.weather.radar.models.search.SearchAddress;
import com.pelranor.local.weather.report.weather.radar.models.search.SearchAddressEntity;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {
    private static ApplicationModules applicationModules;
    private final static String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private final static String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private final static String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private final static String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private final static String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
    private final static String WEATHER_DATA = "WEATHER_DATA";
    private final static String HOURLY_WEATHER_DATA_BY_TIME = "HOURLY_WEATHER_DATA_BY_TIME";
    /**
     * Retention threshold in milliseconds. It is compared against differences of
     * System.currentTimeMillis values, both to decide when a sweep is due and to pick which index
     * entries the sweep removes.
     */
    private  static final long defaultDayToDel = 706400000L;

    private final static String WEATHER_DATA_IS_FIRST_TIME = "WEATHER_DATA_IS_FIRST_TIME";
    private final static String WEATHER_DATA_IS_FIRST_TIME_V3 = "WEATHER_DATA_IS_FIRST_TIME_V3";

    /**
     * Used only as the monitor for both migration tasks' doInBackground bodies, so the legacy-blob
     * split and the v2-to-v3 copy run one at a time.
     */
    private static String syncConvertData = "syncConvertDate";

    /**
     * Static and kept between calls, so the IS_NEED_UPDATE_ALL path reuses it unless it is null.
     */
    private static Address currentAddress;
    /**
     * Values of the change flag read and written through PreferenceHelper. getAddressList treats
     * any other value the same as a cold cache and does a full reload.
     */
    public static int IS_NO_UPDATE = 0;
    public static int IS_NEED_UPDATE_CURRENT = 1;
    public static int IS_NEED_UPDATE_ALL = 2;


    public static ApplicationModules getInstants() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * The current-location entry always gets the fixed id "CURRENT_ADDRESS", whatever its
     * coordinates, and getAddressByName resolves that id back to the entry. Other entries are
     * keyed by their trimmed formatted address. A null address throws inside the try and yields an
     * empty string, while a null formatted address appends the text "null".
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder sb = new StringBuilder();
            if (address.isCurrentAddress) {
                sb.append("CURRENT_ADDRESS");
            } else {
                sb.append(address.getFormatted_address());
            }
            return sb.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * savedAddresses holds the user's stored addresses. cachedAddresses is the list handed to
     * callers: the current address first, when it is enabled, then the saved ones.
     */
    private static List<Address> savedAddresses;
    private static List<Address> cachedAddresses;

    /**
     * Picks one of three paths from the change flag: return the cache, patch it (update current
     * only, or reload saved), or rebuild everything. Callers get the live cached list, not a copy.
     */
    public static List<Address> getAddressList(Context context) {

        synchronized (ApplicationModules.class) {
            PreferenceHelper preferenceHelper = new PreferenceHelper();
            int keyWeatherDataCurAllChange = PreferenceHelper.getKeyWeatherDataCurAllChange(context);
            // The fast path needs both IS_NO_UPDATE and a non-empty cache. An empty cache with
            // IS_NO_UPDATE falls through to the full rebuild.
            if (keyWeatherDataCurAllChange == IS_NO_UPDATE && cachedAddresses != null && cachedAddresses.size() != 0) {
                return cachedAddresses;
            } else if (keyWeatherDataCurAllChange == IS_NEED_UPDATE_CURRENT || keyWeatherDataCurAllChange == IS_NEED_UPDATE_ALL) {
                // The old list is cleared in place before it is replaced, so a caller still
                // holding the previously returned list sees it become empty.
                if (cachedAddresses != null) {
                    cachedAddresses.clear();
                }
                cachedAddresses = new ArrayList<>();

            } else {
                // Full rebuild, reached on a cold or empty cache or on an unknown flag value.
                try {
                    if (savedAddresses != null) {
                        savedAddresses.clear();
                    }
                    savedAddresses = new ArrayList<>();
                    cachedAddresses = new ArrayList<>();

                    // KEY_CURRENT_LOCATION decides whether index 0 is the current-location entry.
                    if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                        currentAddress = getCurrentAddress(context);
                        // With no stored location, or one without geometry, a placeholder flagged
                        // isCurrentAddress keeps the slot, so getAddressId still returns
                        // "CURRENT_ADDRESS" for it.
                        if (currentAddress == null || currentAddress.getGeometry() == null) {
                            currentAddress = new Address();
                            currentAddress.isCurrentAddress = true;
                        }
                        cachedAddresses.add(currentAddress);
                    }

                    savedAddresses.addAll(Preference.getAddressList(context));
                    cachedAddresses.addAll(savedAddresses);

                    // Resetting the flag makes the next call take the cached fast path.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, IS_NO_UPDATE);
                    return cachedAddresses;
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // On failure the caller gets a fresh empty list and the flag is left
                    // unchanged.
                    return new ArrayList<>();
                }

            }

            // Update-current path: the current address is re-read, and the saved list is reused,
            // loaded from storage only if it was never loaded.
            if (keyWeatherDataCurAllChange == IS_NEED_UPDATE_CURRENT) {

                currentAddress = getCurrentAddress(context);
                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }

                if (savedAddresses == null) {
                    savedAddresses = new ArrayList<>();
                    savedAddresses.addAll(Preference.getAddressList(context));
                }
            }
            // Update-all path: the saved list is always reloaded. Unlike the branch above, only a
            // null current address is replaced here, so a stored address without geometry is kept
            // as it is.
            if (keyWeatherDataCurAllChange == IS_NEED_UPDATE_ALL) {
                if (savedAddresses != null) {
                    savedAddresses.clear();
                }
                savedAddresses = new ArrayList<>();
                savedAddresses.addAll(Preference.getAddressList(context));

                if (currentAddress == null) {
                    currentAddress = getCurrentAddress(context);
                    if (currentAddress == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }
                }
            }
            // Same order as the full rebuild: current address first, then the saved ones.
            if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
                cachedAddresses.add(currentAddress);
            }

            cachedAddresses.addAll(savedAddresses);
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, IS_NO_UPDATE);
            return cachedAddresses;
        }
    }

    /**
     * Returns the Address stored under KEY_OBJECT_ADDRESS, or null on any failure. Callers
     * substitute a placeholder.
     */
    public static Address getCurrentAddress(Context context) {
        try {
            return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    /**
     * Replaces the whole stored list with the given one. A null context or list is ignored.
     */
    public void insertLocalCities(Context context, List<LocalCity> list) {
        if (context != null && list != null) {
            try {
                SharedPreference.setString(context, LOCAL_CITIES, new Gson().toJson(list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void insertFamousCity(Context context, List<FamousCity> list) {
        if (context != null && list != null) {
            try {
                String listFamousCity = new Gson().toJson(list);
                DebugLog.logd("cities: " + list.size());
                SharedPreference.setString(context, FAMOUS_CITIES, listFamousCity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list when nothing is stored, when the context is null, or when the JSON is
     * malformed.
     */
    public List<LocalCity> getLocalCities(Context context) {
        String storedJson = "";
        List<LocalCity> citiesList = new ArrayList<>();
        if (context != null) {
            try {
                storedJson = SharedPreference.getString(context, LOCAL_CITIES, "");
                if (!storedJson.isEmpty()) {
                    if (!storedJson.isEmpty()) {

                        Type listType = new TypeToken<List<LocalCity>>() {
                        }.getType();
                        citiesList = new Gson().fromJson(storedJson, listType);
                    }
                }
            } catch (JsonSyntaxException e) {
            }
        }
        return citiesList;
    }

    public List<FamousCity> getFamousCities(Context context) {
        String storedJson = "";
        List<FamousCity> famousCityList = new ArrayList<>();
        if (context != null) {
            try {
                storedJson = SharedPreference.getString(context, FAMOUS_CITIES, "");
                if (!storedJson.isEmpty()) {
                    if (!storedJson.isEmpty()) {

                        Type listType = new TypeToken<List<FamousCity>>() {
                        }.getType();
                        famousCityList = new Gson().fromJson(storedJson, listType);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return famousCityList;
    }

    /**
     * The callback echoes the query text alongside the results, so the caller can tell which
     * search a result list belongs to.
     */
    public interface SearchLocalListener {
        void onSuccess(String key, List<Address> listSearch);
    }

    /**
     * Runs on AsyncTask's thread pool and calls back on the main thread. Results come in a fixed
     * order: previously searched addresses, then famous cities, then local cities, with no
     * de-duplication across the three sources.
     */
    public void searchLocal(final Context context, final String txtSearch, final SearchLocalListener listener) {
        new AsyncTask<Object, Object, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Object... params) {
                List<Address> resultSearchList = new ArrayList<>();

                // search address in local
                searchAddressHaveBeenSearchedInLocal(context, txtSearch, resultSearchList);

                // search local city json
                List<FamousCity> famousCityList = getFamousCities(context);
                List<LocalCity> localCityList = getLocalCities(context);
                for (int i = 0; i < famousCityList.size(); i++) {
                    // Only the query is accent-stripped here; each city's search_name is compared
                    // as stored, using the word-prefix rule of isMatch.
                    if (isMatch(famousCityList.get(i).search_name, WeatherUtils.removeAccents(txtSearch))) {
                        Address addressSuggest = new Address();
                        Location location = new Location(famousCityList.get(i).latitude, famousCityList.get(i).longitude);
                        addressSuggest.setFormatted_address(famousCityList.get(i).address_name);
                        addressSuggest.setGeometry(new Geometry(location));
                        resultSearchList.add(addressSuggest);
                    }
                }
                for (int i = 0; i < localCityList.size(); i++) {
                    if (isMatch(localCityList.get(i).search_name, WeatherUtils.removeAccents(txtSearch))) {
                        Address addressSuggest = new Address();
                        Location location = new Location(localCityList.get(i).latitude, localCityList.get(i).longitude);

                        addressSuggest.setFormatted_address(localCityList.get(i).address_name);
                        addressSuggest.setGeometry(new Geometry(location));
                        resultSearchList.add(addressSuggest);
                    }
                }
                return resultSearchList;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                super.onPostExecute(addresses);
                if (listener != null) {
                    listener.onSuccess(txtSearch, addresses);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Collects location ids whose name or search-key index key matches the query. The HashSet
     * drops an id found through both indexes. Each id is then looked up in the ADDRESS_SEARCHED
     * store and turned into an Address. An id missing from that store throws JSONException, which
     * is caught per item so the remaining ids are still added.
     */
    public void searchAddressHaveBeenSearchedInLocal(Context context, String txtSearch, List<Address> resultSearchList) {
        try {
            JSONObject rootData = getAddressSearched(context);
            HashSet<String> hashSet = new HashSet();

            String addressNameSearch = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String addressKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject resultSearchName = new JSONObject(addressNameSearch);
            JSONObject resultSearchKey = new JSONObject(addressKeySearch);

            Iterator<String> keys = resultSearchName.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isMatch(key, WeatherUtils.removeAccents(txtSearch))) {
                    hashSet.add(resultSearchName.getString(key));
                }
            }
            keys = resultSearchKey.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isMatch(key, WeatherUtils.removeAccents(txtSearch))) {
                    hashSet.add(resultSearchKey.getString(key));
                }
            }
            DebugLog.loge("hashSet: " + hashSet);
            for (String locationId : hashSet) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    SearchAddressEntity addressEntity = new Gson().fromJson(String.valueOf(rootData.getJSONObject(locationId)), type);
                    Address addressSuggest = new Address();
                    Location location = new Location(addressEntity.latitude, addressEntity.longitude);
                    addressSuggest.setFormatted_address(addressEntity.address_name);
                    addressSuggest.setGeometry(new Geometry(location));
                    resultSearchList.add(addressSuggest);
                } catch (JSONException e) {
                    DebugLog.loge(e);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Prefixing both sides with a space makes the query match only at the start of the key or of a
     * word in it, ignoring case. Example: key "New York" with search "york" gives " new york"
     * containing " york", a match; search "ork" looks for " ork" and fails. The query is trimmed
     * but the key is not, and a blank query becomes " ", which matches every key.
     */
    private boolean isMatch(String key, String search) {
        if ((" " + key.toLowerCase()).contains(" " + search.toLowerCase().trim())) {
            return true;
        } else return false;
    }

    /**
     * Save searched addresses, indexed by address name and by search key
     */
    public void saveAddressSearched(Context context, SearchAddress addressSearch) {
        try {

            if (context == null || addressSearch == null || addressSearch.results == null) {
                return;
            }
            // Three stores kept in step: entity JSON by location id, accent-stripped address name
            // to id, and accent-stripped search key to id.
            String rootDataString = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
            String mapAddressNameString = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String mapKeySearchString = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

            JSONObject rootData = new JSONObject(rootDataString);
            JSONObject mapAddressName = new JSONObject(mapAddressNameString);
            JSONObject mapKeySearch = new JSONObject(mapKeySearchString);

            for (int i = 0; i < addressSearch.results.size(); i++) {
                String data = new Gson().toJson(addressSearch.results.get(i));

                // The location id joins latitude, "ll" and longitude, for example 21.0 and 105.8
                // give "21.0ll105.8". A later result with the same coordinates overwrites the
                // earlier entity.
                StringBuilder sb = new StringBuilder().append(addressSearch.results.get(i).latitude).append("ll").append(addressSearch.results.get(i).longitude);
                rootData.put(sb.toString().trim(), new JSONObject(data));
                mapAddressName.put(WeatherUtils.removeAccents(addressSearch.results.get(i).address_name), sb.toString().trim());
                // Every result in a batch writes the same search key, so after the loop that key
                // points only at the last result's id.
                mapKeySearch.put(WeatherUtils.removeAccents(addressSearch.key), sb.toString().trim());
            }
            DebugLog.logd("rootData: " + rootData);
            DebugLog.logd("mapAddressName: " + mapAddressName);
            DebugLog.logd("mapKeySearch: " + mapKeySearch);
            SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
            SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
            SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        } catch (OutOfMemoryError e) {
        }

    }

    /**
     * Returns an empty JSONObject for a null context or unparseable stored data.
     */
    public JSONObject getAddressSearched(Context context) {
        if (context != null) {
            String data = "";
            try {
                data = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                return new JSONObject(data);

            } catch (Exception e) {
            }
        }
        return new JSONObject();
    }


    /**
     * Save Weather Data
     */

    public void saveWeatherData(Context context, String id, WeatherEntity weatherEntity) {
        // The lock covers only creating and queuing the task. execute, rather than
        // executeOnExecutor, puts it on AsyncTask's default serial executor, so saves run one at a
        // time in call order.
        try {
            synchronized (this) {
                AsyncTaskSaveWeatherData asyncTaskSaveWeatherData = new AsyncTaskSaveWeatherData(context, id, weatherEntity);
                asyncTaskSaveWeatherData.execute(new String[]{""});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class AsyncTaskSaveWeatherData extends AsyncTask<String, Void, String> {
        private Context context;
        private String id;
        private WeatherEntity weatherEntity;

        public AsyncTaskSaveWeatherData(Context context, String id, WeatherEntity weatherEntity) {
            this.context = context;
            this.id = id;
            this.weatherEntity = weatherEntity;
        }

        @Override
        protected String doInBackground(String... params) {
            if (context != null && weatherEntity != null) {
                try {
                    long timeSave = System.currentTimeMillis();

                    // This mutates the caller's entity before it is serialized. timeSave comes
                    // from a separate clock read, so the two times can differ slightly.
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    String dataSave = new Gson().toJson(weatherEntity);


                    // Written where getWeatherData reads, ignoring useSharedPreferenceForWeather.
                    PreferenceHelper.saveWeatherData(context, id, dataSave);

                    // The very first save only records the sweep baseline. Later saves request a
                    // sweep once more than defaultDayToDel has passed since the last sweep, for
                    // example a last sweep at 1,000 and a save at 706,401,001 differ by
                    // 706,400,001, which exceeds 706,400,000.
                    boolean clearMapWeatherData = false;
                    long lastUpdateMapWeatherData = PreferenceHelper.getKeyLastUpdateMapWeatherData(context);
                    if (lastUpdateMapWeatherData == 0) {
                        PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, timeSave);
                    } else if (timeSave - lastUpdateMapWeatherData > defaultDayToDel) {
                        clearMapWeatherData = true;
                    }

                    // Records this id with timeSave in the index and runs the sweep when one was
                    // requested.
                    saveMapKey(context, id, timeSave, clearMapWeatherData);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                }

            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }


    /**
     * Get Weather Data
     */
    public WeatherEntity getWeatherData(Context context, String id) {
        // The per-id store is read first. Only when it has nothing for this id is the legacy path
        // tried, and a parse failure in the store returns null without falling back.
        if (context != null) {
            String weatherData = PreferenceHelper.getWeatherData(context, id);
            if (weatherData != null) {
                try {
                    Type type = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(weatherData, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    boolean isFirstTime = SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME, true);
                    if (isFirstTime) {
                        String rootData = SharedPreference.getString(context, WEATHER_DATA, "{}");
                        // A non-empty legacy blob starts the split in the background but still
                        // answers this call from the blob directly, since the split finishes
                        // later.
                        if (rootData != null && !rootData.equalsIgnoreCase("{}")) {
                            // The migration task clears the flag once the blob is split.
                            AsyncTaskConvertNewWeatherData asyncTaskConvertNewWeatherData = new AsyncTaskConvertNewWeatherData(context);
                            asyncTaskConvertNewWeatherData.execute(new String[]{rootData});

                            JSONObject jsonObject = new JSONObject(rootData);
                            if (jsonObject.has(id)) {
                                DebugLog.logd("Exist data for: " + id);
                                Type type = new TypeToken<WeatherEntity>() {
                                }.getType();
                                return new Gson().fromJson(String.valueOf(jsonObject.get(id)), type);
                            }
                        } else {
                            // No legacy blob means there is nothing to split, so the migration is
                            // marked done.
                            SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
                        }
                    } else {
                        // Once the legacy split is done, every miss while the V3 flag is still set
                        // queues another copy task. The tasks then run one by one on the shared
                        // lock.
                        boolean isFirstTimeV3 = SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, true);
                        if (isFirstTimeV3) {
                            AsyncConvertToV3 asyncConvertToV3 = new AsyncConvertToV3(context);
                            asyncConvertToV3.execute();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                } catch (OutOfMemoryError oe) {
                    DebugLog.loge(oe);
                }
            }

        }
        // Null when the context is null, the id is not found anywhere, or parsing fails.
        return null;
    }

    /**
     * Keeps an id -> last-save-time index. When a sweep is due, entries past the retention window
     * are removed from the weather data store and dropped from the index. Returns false if the
     * stored index is not valid JSON.
     */
    private boolean saveMapKey(Context context, String id, long lastUpdate, boolean clearMapWeatherData) {
        Map<String, Long> map = new HashMap<>();
        try {
            String jsonMapString = PreferenceHelper.getKeyMapWeatherData(context);
            JSONObject jsonObject = new JSONObject(jsonMapString);

            Iterator<String> iterator = jsonObject.keys();
            String currentKey = null;
            long lastTime = 0;
            while (iterator.hasNext()) {
                currentKey = iterator.next();
                lastTime = (long) jsonObject.get(currentKey);
                if (clearMapWeatherData && lastUpdate - lastTime > defaultDayToDel) {
                    // Removes the expired entry directly from the SharedPreferences file named by
                    // PreferenceHelper.syncWeatherData and commits synchronously. The id is also
                    // left out of the rebuilt index.
                    context.getSharedPreferences(PreferenceHelper.syncWeatherData, Context.MODE_PRIVATE).edit().remove(currentKey).commit();
                    continue;
                }
                map.put(currentKey, lastTime);
            }

            // The sweep time only advances when a sweep ran, so the next sweep is due
            // defaultDayToDel after this one.
            if (clearMapWeatherData) {
                PreferenceHelper.saveKeyMapLastUpdateWeatherData(context, lastUpdate);
            }

            // The saved id is written last, so it stays in the index with the new time even if the
            // sweep just dropped it.
            map.put(id, lastUpdate);
            JSONObject mapJson = new JSONObject(map);
            PreferenceHelper.saveKeyMapWeatherData(context, mapJson.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies entries stored under their bare id in SharedPreference, the layout
     * loadAndSaveOldWeatherData writes when RadarFlags.useSharedPreferenceForWeather is true, into
     * the PreferenceHelper weather store. The id index supplies the keys, ids without a value are
     * skipped, and the old copies are not removed.
     */
    private void loadV2toV3Data(Context context) {
        try {
            String jsonMap = PreferenceHelper.getKeyMapWeatherData(context);
            JSONObject jsonObjectMap = new JSONObject(jsonMap);
            Iterator<String> keys = jsonObjectMap.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = SharedPreference.getString(context, key, null);
                if (value != null) {
                    PreferenceHelper.saveWeatherData(context, key, value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private class AsyncTaskConvertNewWeatherData extends AsyncTask<String, Void, String> {

        Context context;

        public AsyncTaskConvertNewWeatherData(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // The flag is re-checked inside the lock, so a task queued behind a completed split
            // does nothing.
            synchronized (syncConvertData) {
                if (SharedPreference.getBoolean(context, WEATHER_DATA_IS_FIRST_TIME, true)) {
                    String rootData = params[0];
                    if (context != null && rootData != null) {
                        loadAndSaveOldWeatherData(context, rootData);
                    }
                }
                return "";
            }
        }
    }

    private class AsyncConvertToV3 extends AsyncTask<String, Void, String> {

        Context context;

        public AsyncConvertToV3(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized (syncConvertData) {
                loadV2toV3Data(context);
                // The V3 flag is cleared even when the copy stopped on a JSON error, because
                // loadV2toV3Data catches that error itself.
                SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME_V3, false);
                return "";
            }
        }
    }

    /**
     * Splits the legacy blob into one entry per id, rebuilds the id index from scratch, clears the
     * first-time flag and nulls the blob. It returns true even when it fails. If it fails before
     * the flag is cleared, a later miss in getWeatherData starts the split again.
     */
    public boolean loadAndSaveOldWeatherData(Context context, String saveData) {
        try {
            JSONObject jsonObject = new JSONObject(saveData);

            Map<String, Long> map = new HashMap<>();
            JSONObject mapJson;
            Iterator<String> iterator = jsonObject.keys();
            String currentKey = null;
            while (iterator.hasNext()) {
                currentKey = iterator.next();
                String value = String.valueOf(jsonObject.get(currentKey));

                if (RadarFlags.useSharedPreferenceForWeather) {
                    SharedPreference.setString(context, currentKey, value);
                } else {
                    PreferenceHelper.saveWeatherData(context, currentKey, value);
                }

                // Every migrated id gets the migration time, so pruning counts from the migration
                // rather than from the original save.
                map.put(currentKey, System.currentTimeMillis());
            }

            // The flag is cleared before the index write and the blob removal, so a failure in
            // those later steps is not retried.
            SharedPreference.setBoolean(context, WEATHER_DATA_IS_FIRST_TIME, false);
            mapJson = new JSONObject(map);

            PreferenceHelper.saveKeyMapWeatherData(context, mapJson.toString());

            SharedPreference.setString(context, WEATHER_DATA, null);

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return true;
    }


    /**
     * Save Weather Data by time
     */
    public void saveHourlyWeatherData(Context context, Object key, WeatherEntity weatherEntity) {
        // The key is stored as String.valueOf(key), so for example the Integer 42 and the String
        // "42" address the same entry.
        if (context != null && weatherEntity != null) {
            try {
                String dataSave = new Gson().toJson(weatherEntity);
                PreferenceHelper.saveHourlyWeatherData(String.valueOf(key), dataSave, context);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Get Weather Data by Time
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object key) {
        // Returns null for a null context, a missing entry, or JSON that fails to parse.
        if (context != null) {
            String rootData = PreferenceHelper.getHourlyWeatherData(String.valueOf(key), context);
            if (rootData != null) {
                try {
                    Type typeRootWeatherData = new TypeToken<WeatherEntity>() {
                    }.getType();
                    return new Gson().fromJson(rootData, typeRootWeatherData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void clearOldDataOfHourlyWeather(Context context) {
        try {
            PreferenceHelper.clearHourlyWeatherData(context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Goes through getAddressList, so it may rebuild the cache. It accepts either a formatted
     * address or the "CURRENT_ADDRESS" id produced by getAddressId, and returns the first match,
     * which is the current entry when that is enabled.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context != null && addressName != null) {
            List<Address> addressList = getAddressList(context);
            if (addressList != null && !addressList.isEmpty()) {
                for (Address address : addressList) {
                    if (addressName.equals(address.getFormatted_address()) || (address.isCurrentAddress && addressName.equals("CURRENT_ADDRESS"))) {
                        return address;
                    }
                }
            }

        }
        return null;
    }

}
