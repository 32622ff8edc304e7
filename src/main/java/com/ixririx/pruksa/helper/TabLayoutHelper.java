package com.ixririx.pruksa.helper;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Switches a TabLayout that is set up with a ViewPager between fixed and scrollable tabs: fixed
 * (filling the width) while all tabs fit at their natural width, scrollable otherwise. The check
 * runs again whenever the layout changes size.
 */
public class TabLayoutHelper {
    private TabLayout tabLayout;
    private boolean autoAdjustEnabled;

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right - left != oldRight - oldLeft) {
                adjustTabMode();
            }
        }
    };

    public TabLayoutHelper(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
    }

    public void setAutoAdjustEnabled(boolean enabled) {
        if (autoAdjustEnabled == enabled) return;
        autoAdjustEnabled = enabled;
        if (enabled) {
            tabLayout.addOnLayoutChangeListener(layoutChangeListener);
            adjustTabMode();
        } else {
            tabLayout.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    private void adjustTabMode() {
        int available = tabLayout.getWidth() - tabLayout.getPaddingLeft() - tabLayout.getPaddingRight();
        if (!autoAdjustEnabled || available <= 0 || tabLayout.getChildCount() == 0) return;
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        int needed = 0;
        int widest = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.measure(unspecified, unspecified);
            needed += tab.getMeasuredWidth();
            widest = Math.max(widest, tab.getMeasuredWidth());
        }
        // Fixed tabs share the width equally, so every tab must fit in its share.
        int count = strip.getChildCount();
        boolean fits = count > 0 && needed <= available && widest * count <= available;
        int mode = fits ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE;
        if (tabLayout.getTabMode() != mode) {
            tabLayout.setTabMode(mode);
            if (fits) {
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            }
        }
    }
}
