/*
 * ViewPager whose swipe paging can be switched off. When pagingEnabled is false, both touch hooks
 * return false without calling the parent, so swipes are neither intercepted nor handled. Page
 * changes made from code are unaffected, and paging is enabled by default.
 */
package com.ixririx.pruksa.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableScrollingViewPager extends ViewPager {

    public DisableScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableScrollingViewPager(Context context) {
        super(context);
    }

    private boolean pagingEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
