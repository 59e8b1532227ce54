package com.pelranor.local.weather.report.weather.radar.weather.customview;

import android.support.v4.view.ViewPager;

import com.pelranor.local.weather.report.weather.radar.adapters.AddressPagerAdapter;
import com.pelranor.local.weather.report.weather.radar.models.location.Address;

import java.util.ArrayList;

/**
 * Follows the home pager: the page selected is loaded through the adapter, and when the pager
 * comes to rest on one of the wrap-around copies (page 0 = last address, page count + 1 = first)
 * it jumps without animation to the real page of that address.
 */
public class PagerIndicatorListener implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final AddressPagerAdapter adapter;
    private final ArrayList<Address> addresses;
    private int currentPage;

    public PagerIndicatorListener(ViewPager viewPager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        adapter.updatePageData(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        if (state != ViewPager.SCROLL_STATE_IDLE || count < 2) {
            return;
        }
        if (currentPage == 0) {
            viewPager.setCurrentItem(count, false);
        } else if (currentPage == count + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
