/*
 * Hosts the app's three main pages, home, points and me, in a ViewPager driven by a bottom tab
 * bar. The pager adapter and its page fragments are created once in onCreate and reused each time
 * the view is rebuilt. If WhxStorage holds no current location, a location screen is opened over
 * this fragment first.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.EarlTabItem;
import ashy.earl.widget.EarlTabPageIndicator;

import com.huijifen.android.R;
import com.calravia.data.WhxStorage;
import com.calravia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 整个程序的入口 Fragment，用 ViewPager 放置各页面，并配合底部标签栏切换。
 */
public class FragmentEntry extends BaseFragment {
    private MyAdapter mAdapter;
    private ViewPager mViewPager;
    private WhxStorage mWhxStorage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate, not onCreateView, so its page fragments survive view
        // recreation; it uses the child fragment manager because the pages belong to this
        // fragment.
        mAdapter = new MyAdapter(getChildFragmentManager());
        mWhxStorage = WhxStorage.getInstance();
        if (mWhxStorage.getCurrentLocation() == null) {
            // 还没有设置有效的地址时，需要重新设置地址
            UiUtils.showSubFragment(this, new FragmentLocation());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_entry, container, false);

        mViewPager = (ViewPager) root.findViewById(R.id.fragmentContent);
        mViewPager.setAdapter(mAdapter);
        // An offscreen limit equal to the page count, three here, keeps every page alive while the
        // user switches tabs.
        mViewPager.setOffscreenPageLimit(mAdapter.getCount());

        // The tab order must match the adapter order: home at position 0, poi at 1, me at 2.
        MyTabPageIndicator indicator = new MyTabPageIndicator(
                (EarlTabItem) root.findViewById(R.id.home),
                (EarlTabItem) root.findViewById(R.id.poi),
                (EarlTabItem) root.findViewById(R.id.me));
        indicator.setViewPager(mViewPager);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and dropping the pager reference releases the old view tree when
        // the view is destroyed.
        mViewPager.setAdapter(null);
        mViewPager = null;
    }

    private static class MyAdapter extends FragmentPagerAdapter {
        /**
         * Page fragments are built once, and getItem returns the same instance for a position each
         * time it is asked.
         */
        private List<Fragment> mFragments = new ArrayList<Fragment>(3);

        public MyAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(new FragmentHome());
            mFragments.add(new FragmentPointHome());
            mFragments.add(new FragmentMe());
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    private static class MyTabPageIndicator extends EarlTabPageIndicator {
        private EarlTabItem[] mItems;

        public MyTabPageIndicator(EarlTabItem... items) {
            mItems = items;
        }

        @Override
        protected EarlTabItem getTabItem(int pos) {
            return mItems[pos];
        }
    }
}
