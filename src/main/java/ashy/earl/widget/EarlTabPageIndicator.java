/*
 * Links tabs to a ViewPager: setViewPager makes each tab click switch pages and registers this as
 * the page listener, and onPageSelected refocuses the tabs.
 */
package ashy.earl.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 把一组 EarlTabItem 和 ViewPager 关联：点击标签切换页面，页面切换时标签跟着变为选中。
 * 第 n 个标签对应第 n 页，由子类通过 getTabItem 提供。
 */
public abstract class EarlTabPageIndicator extends ViewPager.SimpleOnPageChangeListener {
    private ViewPager mViewPager;
    private int mCount;

    /**
     * Must return a tab for every position from 0 to the page count minus 1.
     */
    protected abstract EarlTabItem getTabItem(int pos);

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // The tab count is fixed here, so the adapter must be set before this call, and later
        // changes to the count are not picked up.
        mCount = viewPager.getAdapter().getCount();
        for (int i = 0; i < mCount; i++) {
            final int pos = i;
            getTabItem(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(pos);
                }
            });
        }
        viewPager.addOnPageChangeListener(this);
        // No callback fires for the page already showing, so the tabs are synced by hand.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mCount; i++) {
            getTabItem(i).setTabFocused(i == position);
        }
    }
}
