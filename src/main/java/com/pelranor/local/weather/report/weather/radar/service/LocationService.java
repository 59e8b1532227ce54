/*
 * Gets one high-accuracy fix from the fused location API in Google Play services, turns it into an
 * address and stores it as the current-location Address in preferences. onHandleWork connects the
 * client and blocks for up to 30 s on a latch that onLocationChanged releases. Each fix starts
 * FetchAddressIntentService, whose reply comes back through AddressResultReceiver and
 * AddressResultTask. That task saves the address, or on code 1 or empty text falls back to a web
 * geocode request that GeocodeTask parses. Both paths send the
 * "com.droidteam.weather.location.service" broadcast and call refreshNotification, while failures
 * send that broadcast alone. The fields location, addressPending, apiClient and context are shared
 * by these callbacks.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.MyJobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.database.PreferenceHelper;
import com.pelranor.local.weather.report.weather.radar.models.GeoPlace;
import com.pelranor.local.weather.report.weather.radar.models.address.AddressLocation;
import com.pelranor.local.weather.report.weather.radar.models.address.Components;
import com.pelranor.local.weather.report.weather.radar.models.address.CurrentLocation;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.location.Geometry;
import com.pelranor.local.weather.report.weather.radar.network.UrlBuilder;
import com.pelranor.local.weather.report.weather.radar.network.WeatherListener;
import com.pelranor.local.weather.report.weather.radar.network.RequestType;
import com.pelranor.local.weather.report.weather.radar.network.VolleyRequester;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends MyJobIntentService implements Response.ErrorListener, WeatherListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource.OnLocationChangedListener {

    /**
     * Last fix received; null until onLocationChanged runs, and the address steps do nothing while
     * it is null.
     */
    protected Location location;
    /**
     * True from requestAddressFetch until AddressResultTask handles a reply; onConnected requests
     * the address again while it is set.
     */
    protected boolean addressPending = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Work goes under the fixed job id 104654; an exception from enqueueing is printed and the
     * work is dropped.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * context is assigned before buildApiClient because that method passes it to the availability
     * check and the client builder.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }

    private GoogleApiClient apiClient;

    /**
     * When Play services are not reported as SUCCESS, apiClient stays null: restartClient then
     * never connects, nothing releases the latch, and onHandleWork waits the full 30 s. Only a
     * thrown exception sends the broadcast.
     */
    protected synchronized void buildApiClient() {
        try {
            /**build the client only when Google Play services are available*/
            int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (connectionResult == ConnectionResult.SUCCESS) {

                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * GPS turned on reconnects to get a new fix; GPS turned off resolves the last fix again, and
     * FetchAddressIntentService then returns the short address form.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (isGpsEnabled()) {
                restartClient();
            } else {
                refreshAddressIfKnown();
            }
        }
    };

    /**
     * Disconnecting first means connect produces a new onConnected call, which issues a new
     * location request.
     */
    private void restartClient() {
        disconnectClient();

        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Released by onLocationChanged to end the wait in onHandleWork.
     */
    private CountDownLatch fixLatch;

    @Override
    protected void onHandleWork(Intent intent) {
        // A new latch for each work item, so a countDown from an earlier fix cannot end this wait.
        fixLatch = new CountDownLatch(1);
        restartClient();
        // The work ends, and onDestroy disconnects the client, when this returns, so it waits for
        // the fix (at most 30 s) to reach onLocationChanged.
        try {
            // Returns on the first fix or after 30 s, whichever comes first; an interrupt also
            // ends the wait early.
            fixLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onDestroy() {
        // The provider receiver registered in onCreate is removed here, then the client is
        // disconnected.
        unregisterReceiver(providerReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Guards against a callback arriving before onCreate has set context.
        if (context == null) return;
        try {
            // Both fine and coarse location must be granted; otherwise no fix is requested and
            // only the broadcast is sent.
            if (hasLocationPermission(context)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(1000);
                // One update only, so the fused API stops after the first fix; the 10 s and 1 s
                // intervals bound how soon it arrives.
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
                broadcastUpdate();
            }
            if (addressPending) {
                requestAddressFetch();
            }
        } catch (Exception e) {

        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED && coarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reconnects at once after a suspension, which leads to a new onConnected call.
     */
    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();

    }

    /**
     * The client is disconnected and the broadcast is sent without a new address.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * A null location is ignored and the latch stays closed; a real fix is stored before
     * requestAddressFetch so the fetch intent carries it.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.location = location;
            requestAddressFetch();
            if (fixLatch != null) fixLatch.countDown();
        }
    }

    /**
     * Reruns address lookup for the stored fix without asking for a new one; does nothing before
     * the first fix.
     */
    private void refreshAddressIfKnown() {
        if (location != null) {
            requestAddressFetch();
        }
    }

    /**
     * Any exception, such as a null context, counts as GPS off.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With a network, asks the web geocoder and gets the reply in onSuccess or onError as
     * ADDRESS_DETAILS; without one, only broadcasts.
     */
    private void requestAddress(double lat, double lng) {
        try {
            if (WeatherUtils.isNetworkAvailable(this)) {
                String url = UrlBuilder.buildGeocodeLatLngUrl(lat, lng);
                VolleyRequester requester = new VolleyRequester();
                requester.requestGetWithError(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            } else {
                broadcastUpdate();
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastUpdate();
    }

    private GeocodeTask geocodeTask;

    /**
     * Null or empty replies are dropped with no broadcast; an earlier GeocodeTask is cancelled so
     * only the newest reply is parsed.
     */
    @Override
    public void onSuccess(RequestType type, String response, String url) {
        if (type == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }
            geocodeTask = new GeocodeTask(this, response);
            geocodeTask.execute("");
        }
    }

    @Override
    public void onError(RequestType type, int error, String key) {
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastUpdate();
        }
    }

    /**
     * Parses the web geocode reply off the main thread and stores the first result as the current
     * address.
     */
    private class GeocodeTask extends AsyncTask<String, String, Boolean> {
        String responseJson;
        Context context;

        GeocodeTask(Context cxt, String response) {
            super();
            responseJson = response;
            context = cxt;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return parseAddress(params);
        }

        @Override
        protected void onPostExecute(Boolean s) {
            onGeocodeDone(s);
        }

        protected Boolean parseAddress(String... params) {
            CurrentLocation addresses = parseAddressJson(responseJson);
            // No parsable results: broadcast and report false; the address in preferences is left
            // unchanged.
            if (addresses != null && !addresses.getResults().isEmpty()) {

                try {
                    String fullAddress = addresses.getResults().get(0).getFormatted_address();
                    // With GPS off the full address is replaced by the short one, so both stored
                    // names are the short form.
                    String shortAddress = formatAddress(addresses.getResults().get(0));
                    if (!WeatherUtils.isGpsEnabled(context))
                        fullAddress = shortAddress;

                    Address addressModel = new Address();
                    addressModel.isCurrentAddress = true;
                    // Coordinates come from the service's location field at the time of parsing.
                    Geometry geometry = new Geometry(new com.pelranor.local.weather.report.weather.radar.models.location.Location(location.getLatitude(), location.getLongitude()));
                    addressModel.setFormatted_address(fullAddress);
                    addressModel.setGeometry(geometry);
                    // Stored under KEY_OBJECT_ADDRESS, the same key AlarmService reads when
                    // current location is enabled.
                    PreferenceHelper.saveObjectSPR(addressModel, "KEY_OBJECT_ADDRESS", context);
                    // Flags the current-location weather as needing an update.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    /**Notify*/
                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    refreshNotification();
                    WeatherUtils.refreshWidgetsPeriodically(context);
                    /**save address locally*/
                    DecimalFormat df = new DecimalFormat("#.####");
                    // Uses the same four-decimal format as FetchAddressIntentService, so its
                    // stored-address lookup can find this place later.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    PlaceCityStore.savePlace(context, geoPlace);
                } catch (Exception ex) {

                }

            } else {
                broadcastUpdate();
                return false;
            }
            return true;
        }

        protected void onGeocodeDone(Boolean s) {
        }
    }

    private void broadcastUpdate() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    /**
     * Parses in two steps, text to JsonObject and then to CurrentLocation; malformed JSON returns
     * null, which GeocodeTask treats as no results.
     */
    private CurrentLocation parseAddressJson(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins the state-level component and the country in component order, e.g. "Ontario" then
     * "Canada" gives "Ontario, Canada"; null input gives "", and any exception, such as a null
     * component list, falls back to the full formatted address.
     */
    private String formatAddress(AddressLocation address) {
        if (address == null) {
            return "";
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<Components> components = address.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    stringBuilder.append(components.get(i).long_name);
                }

                if (components.get(i).types.contains("country")) {
                    stringBuilder.append(", ");
                    stringBuilder.append(components.get(i).long_name);
                }
            }

            return stringBuilder.toString().trim();

        } catch (Exception e) {
            DebugLog.loge(e);
            return address.getFormatted_address();
        }
    }

    /**
     * Set in onCreate to the service itself; read by the callbacks and tasks.
     */
    private Context context;
    private AddressResultReceiver resultReceiver;

    /**
     * Marks the fetch as pending before starting it, so a reconnect before the reply requests it
     * again.
     */
    public void requestAddressFetch() {
        addressPending = true;
        startFetchService();
    }

    /**
     * Passes the receiver and the current fix to FetchAddressIntentService; if starting it throws,
     * only the broadcast is sent.
     */
    protected void startFetchService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.pelranor.local.weather.report.weather.radar.RECEIVER", resultReceiver);
            intent.putExtra("com.pelranor.local.weather.report.weather.radar.LOCATION_DATA_EXTRA", location);
            context.startService(intent);
        } catch (Exception e) {
            broadcastUpdate();
        }
    }

    /**
     * Built with a Handler created in onCreate, so replies arrive on the main thread; each reply
     * cancels any running AddressResultTask and starts a new one.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (locationTask != null) {
                locationTask.cancel(true);
                locationTask = null;
            }
            locationTask = new AddressResultTask(resultCode, resultData);
            locationTask.execute("");
        }
    }

    private AddressResultTask locationTask;

    /**
     * Handles a FetchAddressIntentService reply on a background thread: saves the address or falls
     * back to the web geocoder.
     */
    private class AddressResultTask extends AsyncTask<String, String, Boolean> {
        int resultCode;
        Bundle resultData;

        AddressResultTask(int code, Bundle data) {
            super();
            resultCode = code;
            resultData = data;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return handleResult(params);
        }

        @Override
        protected void onPostExecute(Boolean s) {
            onTaskDone(s);
        }

        protected Boolean handleResult(String... params) {
            // Cleared on any reply, even when location is null and nothing else happens.
            addressPending = false;
            String addressOutput = resultData.getString("com.pelranor.local.weather.report.weather.radar.RESULT_DATA_KEY");
            if (location != null) {
                // Code 0 with text saves the address; code 0 with empty text, or code 1, goes to
                // requestAddress.
                if (resultCode == 0) {
                    if (addressOutput == null || addressOutput.isEmpty()) {
                        requestAddress(location.getLatitude(), location.getLongitude());
                    } else {
                        Address address = new Address();
                        address.isCurrentAddress = true;
                        address.setFormatted_address(addressOutput);
                        Geometry geometry = new Geometry(new com.pelranor.local.weather.report.weather.radar.models.location.Location(location.getLatitude(), location.getLongitude()));
                        address.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        refreshNotification();

                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    requestAddress(location.getLatitude(), location.getLongitude());
                }

            }
            return true;
        }

        protected void onTaskDone(Boolean s) {
        }
    }

    /**
     * Widgets are refreshed every time; the repeating notification alarm is set only when
     * KEY_NOTIFICATION_ONGOING is true.
     */
    public void refreshNotification() {
        WeatherUtils.refreshWidgetsPeriodically(this);
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotification();
        }
    }

    /**
     * Starts NotificationService at once and sets a repeating RTC_WAKEUP alarm for it.
     */
    private void scheduleNotification() {
        /**start service*/
        Intent alarmIntent = new Intent(this, NotificationService.class);
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // 1000*60*30 = 1800000 ms, a 30-minute repeat.
        long interval = 1000 * 60 * 30;//interval = 30'
        long startTime = Calendar.getInstance().getTimeInMillis();

        // The first alarm fires at the current time; setRepeating replaces any earlier alarm set
        // with an equal PendingIntent, so repeated calls keep one schedule.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

}
