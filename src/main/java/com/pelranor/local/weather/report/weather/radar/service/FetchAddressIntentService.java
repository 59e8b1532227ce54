/*
 * Reverse-geocodes the Location passed in the intent with the platform Geocoder and sends one
 * address string to the ResultReceiver from the same intent: code 0 with the text, or code 1 with
 * "No address found". On a geocoder hit it joins every address line into a full address and the
 * last two lines into a short one. It sends the short form when GPS is off and the full form
 * otherwise, then saves both in PlaceCityStore under coordinates formatted to four decimals. When
 * the geocoder yields nothing or fails, it looks up a saved place for the same formatted
 * coordinates instead.
 */
package com.pelranor.local.weather.report.weather.radar.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.pelranor.local.weather.report.weather.radar.models.GeoPlace;
import com.pelranor.local.weather.report.weather.radar.util.PlaceCityStore;
import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Set from the intent before any sendResult call; sendResult reports through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        try {
            Location location = intent.getParcelableExtra("com.pelranor.local.weather.report.weather.radar.LOCATION_DATA_EXTRA");
            try {
                /**get address from the geocoder first*/
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.pelranor.local.weather.report.weather.radar.RECEIVER");
                List<Address> addresses = null;
                try {
                    // Asks for at most one result; an IOException or IllegalArgumentException
                    // leaves addresses null, which routes to the stored-address lookup.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ioException) {
                } catch (IllegalArgumentException illegalArgumentException) {
                }
                // "#.####" keeps at most four decimals and drops trailing zeros, e.g. 21.028511
                // becomes "21.0285" and 10.5 stays "10.5".
                DecimalFormat df = new DecimalFormat("#.####");

                if (addresses == null || addresses.size() == 0) {
                    sendStoredAddress(location);
                } else {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    ArrayList<String> addressSubFragments = new ArrayList<String>();
                    try {
                        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop
                        // then adds nothing and both joined strings are empty.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }
                    if (addressFragments.size() > 2) {
                        addressSubFragments.add(addressFragments.get(addressFragments.size() - 2));
                        addressSubFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", addressSubFragments);
                    // Short form when GPS is off, full form when it is on; the same rule applies
                    // in sendStoredAddress.
                    if(!WeatherUtils.isGpsEnabled(this))
                        sendResult(0, shortAddress);
                    else
                        sendResult(0, fullAddress);
                    /**save address locally*/
                    GeoPlace geoPlace = new GeoPlace();
                    // Saved with the same four-decimal strings that sendStoredAddress looks up, so
                    // a later miss at a position that formats the same way still finds this place.
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    PlaceCityStore.savePlace(this, geoPlace);
                }
            } catch (Exception e){
                // Any failure after reading the location falls back to the stored lookup; if that
                // also throws, the outer catch ends the call with no result sent.
                sendStoredAddress(location);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sends the saved place for the rounded coordinates, or code 1 when none was saved.
     */
    private void sendStoredAddress(Location location) {
        /**get address from local storage when the geocoder gives none*/
         DecimalFormat df = new DecimalFormat("#.####");
        String latitude = df.format(location.getLatitude());
        String longitude = df.format(location.getLongitude());

        // Matches only when both coordinates format to the same four-decimal strings used by
        // savePlace.
        GeoPlace place = PlaceCityStore.getPlace(this, latitude, longitude);
        if (place != null) {
            if(!WeatherUtils.isGpsEnabled(this))
                sendResult(0, place.short_address_name);
            else
                sendResult(0, place.full_address_name);
        } else {
            // Code 1 marks failure; LocationService reacts to it by trying the web geocoder.
            sendResult(1, "No address found");
        }
    }

    /**
     * Wraps the message under RESULT_DATA_KEY and hands it to the receiver taken from the intent.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.pelranor.local.weather.report.weather.radar.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
