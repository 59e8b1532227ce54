// Stand-in for Google Play services' LocationServices / FusedLocationApi: there is no Play
// services host here, so location updates are requested from android.location.LocationManager
// (GPS for high accuracy, else the network provider) and handed on to the app's listener on the
// main thread; the updates stop after numUpdates fixes or when the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            final int[] left = {request.numUpdates};
            final android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (--left[0] <= 0) manager.removeUpdates(this);
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
            client.onDisconnect = new Runnable() {
                @Override
                public void run() {
                    manager.removeUpdates(relay);
                }
            };
        }
    }
}
