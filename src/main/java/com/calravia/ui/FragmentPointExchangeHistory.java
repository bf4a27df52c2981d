/*
 * Builds a two-tab screen over a ViewPager. The adapter creates both list fragments up front, and
 * the TabLayout takes its labels from the adapter's page titles, so the tab order follows the
 * adapter's list order. The back button pops this screen from the back stack.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ashy.earl.ui.BaseFragment;

import com.huijifen.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's exchange records in two tabs: the unhandled orders and the handled ones. Opened from
 * FragmentMe only when logged in, as FragmentPointExchangeList needs the stored user.
 */
public class FragmentPointExchangeHistory extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_exchange_history, container, false);
        root.findViewById(R.id.back).setOnClickListener(this);

        ViewPager viewPager = (ViewPager) root.findViewById(R.id.fragmentContent);
        // The pages are fragments nested inside this one, so they go to this fragment's child
        // manager rather than the activity's.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tab);
        // setupWithViewPager reads getCount and getPageTitle from the adapter, so it must run
        // after setAdapter. Afterwards a tab click turns the page and a swipe selects the tab.
        tabLayout.setupWithViewPager(viewPager);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Two fixed tabs. newInstance(true) lists the unhandled records, newInstance(false) the
     * handled ones.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        /**
         * Index 0 is the unhandled list and index 1 the handled one. mTabs holds their labels at
         * the same indexes, and both lists must stay the same length because getCount reads only
         * mFragments.
         */
        private List<Fragment> mFragments = new ArrayList<>(2);
        private List<String> mTabs = new ArrayList<>(2);

        public MyAdapter(FragmentManager fm) {
            super(fm);
            mFragments.add(FragmentPointExchangeList.newInstance(true));
            mFragments.add(FragmentPointExchangeList.newInstance(false));
            mTabs.add(getString(R.string.exchange_history_tab_unhandled));
            mTabs.add(getString(R.string.exchange_history_tab_handled));
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance made in the constructor, so a position always gets the same
            // fragment object.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }
    }
}
