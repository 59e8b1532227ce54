/*
 * Keeps the user's saved addresses as one JSON array under a single key in a private preferences
 * file. Every change reads the whole list through getAddressList, edits it in memory and writes it
 * back through saveDataBase. That write also sets the flag PreferenceHelper keeps for whether all
 * weather data needs refreshing.
 */
package com.pelranor.local.weather.report.weather.radar.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";

    /**
     * Overwrites the stored array with the given list. The refresh flag is written only after the
     * list commit. Any exception skips the remaining steps and is only printed. Mode 0 is
     * MODE_PRIVATE.
     */
    public static void saveDataBase(Context context, List<Address> addressList) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            Gson gson = new Gson();
            String jsonList = gson.toJson(addressList);
            editor.putString(WEATHER_LIST, jsonList);
            editor.commit();
            PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_ALL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends without checking for duplicates, so adding the same address twice stores it twice.
     */
    public static void addDataBase(Context context, Address adr) {
        List<Address> addressList = getAddressList(context);
        if (addressList == null) {
            addressList = new ArrayList<Address>();
        }
        addressList.add(adr);
        Preference.saveDataBase(context, addressList);
    }

    /**
     * position must be within 0..size-1; otherwise List.remove throws, this method does not catch
     * it, and nothing is saved.
     */
    public static void removeDataBase(Context context, int position) {
        List<Address> addressList = getAddressList(context);
        if (addressList != null) {
            addressList.remove(position);
            Preference.saveDataBase(context, addressList);
        }

    }


    /**
     * Removes only the first entry whose formatted address equals addressName, and saves even when
     * nothing matched.
     */
    public static void removeAddressInDB(Context context, String addressName) {
        List<Address> addressList = getAddressList(context);
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                Address address = addressList.get(i);
                if (address.getFormatted_address().equals(addressName)) {
                    addressList.remove(i);
                    break;
                }
            }

            Preference.saveDataBase(context, addressList);
        }
    }

    /**
     * Returns an empty list when the key is absent or when reading or parsing fails. The result is
     * a fresh mutable copy, so callers can edit it before saving.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        try {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            if (!settings.contains(WEATHER_LIST)) {
                return new ArrayList<Address>();
            }
            String json = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] favoriteItems = gson.fromJson(json, Address[].class);
            return new ArrayList<Address>(Arrays.asList(favoriteItems));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Address>();
        }
    }

}
