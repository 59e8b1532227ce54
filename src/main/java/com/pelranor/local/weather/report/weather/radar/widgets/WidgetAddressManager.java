/*
 * Chooses which saved address a widget shows and reads that address's weather. loadAddress clamps
 * a requested index into the address list. showNextAddress and showPreviousAddress step the
 * widget's stored index forward or back, wrapping at the ends. Each of them saves the chosen
 * address's joined latitude/longitude id and its index through
 * WidgetStateHelper.saveWidgetAddress, so the next load or step starts from that index.
 */
package com.pelranor.local.weather.report.weather.radar.widgets;

import android.content.Context;

import com.pelranor.local.weather.report.weather.radar.util.WeatherUtils;
import com.pelranor.local.weather.report.weather.radar.database.ApplicationModules;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;
import com.pelranor.local.weather.report.weather.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {

    /**
     * Called from WeatherLoadTask's background thread with the id that updateWidget joins from the
     * address coordinates; renderWidget treats a null result as no stored data.
     */
    public WeatherEntity fetchWeather(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * Clamps the index into the list instead of failing: with three addresses, -1 (a widget with
     * no saved entry) becomes 0 and 5 becomes 2. The clamped index is saved, so the widget holds
     * it from then on. With no addresses, an empty id and index 0 are saved and null is returned,
     * which updateWidget draws as the empty layout.
     */
    public Address loadAddress(Context context, int addressPosition, int widgetID) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (addressPosition < 0) {
                addressPosition = 0;
            }
            if (addressPosition >= addressList.size()) {
                addressPosition = addressList.size() - 1;
            }
            Address address = addressList.get(addressPosition);
            WidgetStateHelper.saveWidgetAddress(context, widgetID,
                    WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng()), addressPosition);
            return address;
        } else {
            WidgetStateHelper.saveWidgetAddress(context, widgetID, "", 0);
            return null;
        }
    }

    /**
     * Advances with wrap-around: with three addresses, index 2 goes to 0, and a stored -1 goes to
     * 0 through the increment. With no addresses nothing is saved, but the refresh call below
     * still runs.
     */
    public void showNextAddress(Context context, int widgetID) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateHelper.getWidgetAddressPosition(context, widgetID);
        DebugLog.logd("[" + widgetID + "]: " + position);
        if (!addressList.isEmpty()) {
            if (position >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetStateHelper.saveWidgetAddress(context, widgetID,
                        WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), 0);
            } else {
                position++;
                Address address = addressList.get(position);
                WidgetStateHelper.saveWidgetAddress(context, widgetID,
                        WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), position);
            }
        }
        WeatherUtils.refreshWidgetsPeriodically(context);
        DebugLog.logd("-> [" + widgetID + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, widgetID));
    }

    /**
     * Steps back with wrap-around: with three addresses, 0 goes to 2 and 2 goes to 1. An index
     * past the end (for example 5, left after addresses were removed) or -1 from a widget with no
     * entry also lands on the last address.
     */
    public void showPreviousAddress(Context context, int widgetID) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStateHelper.getWidgetAddressPosition(context, widgetID);
        DebugLog.logd("[" + widgetID + "]: " + position);
        if (!addressList.isEmpty()) {
            if (position <= 0 || position > addressList.size() - 1) {
                Address address = addressList.get(addressList.size() - 1);
                WidgetStateHelper.saveWidgetAddress(context, widgetID,
                        WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            } else {
                position--;
                Address address = addressList.get(position);
                WidgetStateHelper.saveWidgetAddress(context, widgetID,
                        WeatherUtils.joinValues(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()), position);
            }
        }
        WeatherUtils.refreshWidgetsPeriodically(context);
        DebugLog.logd("-> [" + widgetID + "]: " + WidgetStateHelper.getWidgetAddressPosition(context, widgetID));
    }
}
