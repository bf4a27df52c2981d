/*
 * Adds no behavior of its own to ViewPager. The two constructors pass straight through, so the
 * pager can be built in code or inflated from a layout.
 */
package com.calravia.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the home and points-home banners.
 */
public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
