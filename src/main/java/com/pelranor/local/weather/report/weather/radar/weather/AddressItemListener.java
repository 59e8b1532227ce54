package com.pelranor.local.weather.report.weather.radar.weather;

import android.view.View;

/**
 * Told when a row of an address or day list is tapped.
 */
public interface AddressItemListener {
    void onItemClicked(View view, int position, boolean selected);
}
