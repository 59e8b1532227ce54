/*
 * Builds a looping pager of weather pages, one per address plus, when there are at least two
 * addresses, an extra copy at each end. Pager positions map to address indexes by the same rule in
 * getRealPosition, reloadPage and updatePageData. Created fragments are cached in a sparse array
 * keyed by pager position, so later calls can push a new address into a page that already exists.
 */
package com.pelranor.local.weather.report.weather.radar.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.pelranor.local.weather.report.weather.radar.fragments.WeatherHomeFragment;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;

import java.util.ArrayList;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Maps pager position to fragment; slots start as null and getItem fills them on first
     * request.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean circular = true;

    public AddressPagerAdapter(FragmentManager fragmentManager,
            ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;

        // A null list is replaced with an empty one so the size checks never throw.
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        populateFragments();
    }

    private void populateFragments() {
        fragments.clear();
        int numAddresses = addresses.size();

        // Two or more addresses get two extra slots for the end copies; for example, 3 addresses
        // give slots 0 to 4.
        if (numAddresses > 1) {
            numAddresses += 2;
        }

        for (int i = 0; i < numAddresses; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int p = getRealPosition(position);

        // The cache is keyed by pager position, not address index, so each end copy gets its own
        // fragment; the boolean argument is true for every position except 1.
        if (fragments.get(position) == null) {
            fragments.put(position,
                    WeatherHomeFragment.newInstance(addresses.get(p),
                            (position != 1), p));

        }
        return fragments.get(position);
    }

    /**
     * With 3 addresses, position 0 maps to 2, position 4 maps to 0, and positions 1 to 3 map to 0
     * to 2; with a single address, position 0 maps to 0.
     */
    public int getRealPosition(int position) {
        int count = addresses.size();

        if (position == 0) {
            return count - 1;
        } else if (position == count + 1) {
            return 0;
        } else {
            return position - 1;
        }
    }

    @Override
    public int getCount() {
        int count = addresses.size();

        if (count > 1) {
            return count + 2;
        } else {
            return count;
        }
    }

    public void reloadPage(int position) {
        int count = addresses.size();
        int p;
        boolean isRealPage = true;

        if (position == 0) {
            p = count - 1;
            isRealPage = false;
        } else if (position == count + 1) {
            p = 0;
            isRealPage = false;
        } else {
            p = position - 1;
        }

        // Only pages already built by getItem that are not end copies are refreshed and have their
        // ad view shown.
        if (fragments.get(position) != null && isRealPage) {
            WeatherHomeFragment f = (WeatherHomeFragment) fragments.get(position);
            f.updateAddress(addresses.get(p), p == 0);
            f.showAdView();
        }
    }

    public void updatePageData(int position) {
        int count = addresses.size();
        int p;

        if (position == 0) {
            p = count - 1;
        } else if (position == count + 1) {
            p = 0;
        } else {
            p = position - 1;
        }

        // Unlike reloadPage, this also updates the end copies and does not show the ad view.
        if (fragments.get(position) != null) {
            WeatherHomeFragment f = (WeatherHomeFragment) fragments.get(position);
            f.updateAddress(addresses.get(p), p == 0);
        }
    }

    public int getAddressCount() {
        if (addresses == null) {
            return 0;
        }

        return addresses.size();
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the state pager adapter keeps no saved fragment state for these
        // pages.
        return null;
    }
}
