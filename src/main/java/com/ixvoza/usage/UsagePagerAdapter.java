package com.ixvoza.usage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class UsagePagerAdapter extends FragmentStatePagerAdapter {

    CharSequence[] titles;
    int pageCount;

    public UsagePagerAdapter(FragmentManager fm, CharSequence titles[], int pageCount) {
        super(fm);
        this.titles = titles;
        this.pageCount = pageCount;
    }

    /**
     * Creates the fragment for the tab at the given position
     */
    @Override
    public Fragment getItem(int position) {
        // Position 0 is the mobile tab; any other position gets the Wi-Fi fragment.
        return (position == 0) ? new MobileUsageFragment() : new WifiUsageFragment();
    }

    /**
     * Number of the tabs
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Title of the tab
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least pageCount entries.
        return titles[position];
    }
}
