/*
 * A ViewPager whose finger swiping can be switched off with setCanSlide(false). While it is off,
 * touches go to the child views and the pager does not move, but setCurrentItem still changes
 * pages.
 */
package com.dalvonor.healthy.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以禁止手指左右滑动翻页的 ViewPager（setCurrentItem 仍可翻页）
 */
public class MyViewPager extends ViewPager {

    private boolean canSlide = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When canSlide is false, the && short-circuits, so the superclass never sees the event.
        return canSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSlide && super.onTouchEvent(ev);
    }
}
