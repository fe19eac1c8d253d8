/*
 * Pages a ViewPager through a prepared list of Views. Each view is attached to the container when
 * its page is instantiated and detached when the page is destroyed.
 */
package com.dalvonor.healthy.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 页面为View的ViewPager适配器
 */
public class MyViewPagerAdpter extends PagerAdapter {
    private ArrayList<View> viewList;

    public MyViewPagerAdpter(ArrayList<View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the View itself, the object instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewList.get(position);
        // A view can have only one parent, so destroyItem must remove it before this view is added
        // again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
