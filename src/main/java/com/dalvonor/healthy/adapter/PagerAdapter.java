/*
 * Serves one Fragment per SparseArray entry to a ViewPager, in ascending key order.
 */
package com.dalvonor.healthy.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

/**
 * 体温页（每台设备一个TemperatureFragment）的适配器。
 * 列表会增删，getItemPosition返回POSITION_NONE；页面以SparseArray的key为id保留，已有的页面不会被重建。
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private SparseArray<Fragment> fragmentList;

    public PagerAdapter(FragmentManager fm, SparseArray<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The key is used as the item id, so FragmentPagerAdapter finds an existing fragment by
        // key even after earlier entries are removed. Keys must therefore stay unique and stable
        // for each page.
        return fragmentList.keyAt(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // On notifyDataSetChanged, every page is re-placed, so removed entries disappear and the
        // remaining ones are found again through their ids.
        return POSITION_NONE;
    }
}
