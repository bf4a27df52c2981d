/*
 * Shows image URLs in a swipeable full-screen pager with a title, a page indicator and a back
 * button that pops the fragment back stack. The factory methods store the URLs, a start position
 * and either a title string or a string resource id. onCreate reads these from saved state on
 * recreation, otherwise from the arguments, and turns a resource id into text once. onCreateView
 * connects the pager to an inner adapter that reuses page views and loads each URL with a progress
 * view shown. The page listener keeps mPos current, and that is the value onSaveInstanceState
 * writes.
 */
package com.calravia.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.imageloader.ImageLoader;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;

import com.huijifen.android.R;
import com.calravia.widget.TouchImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen, swipeable view of a list of image URLs, with a title and a "current/total" page
 * indicator. The URLs, current position and resolved title are kept in saved state so the screen
 * survives recreation.
 */
public class FragmentFullScreenImage extends BaseFragment implements View.OnClickListener {

    /**
     * These keys serve the arguments and the saved state alike, except KEY_TITLE_RES: onCreate
     * turns it into text, and only the resulting string is saved.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_TITLE_RES = "titleRes";

    public static final String KEY_URLS = "urls";
    public static final String KEY_POS = "pos";

    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;

    private ArrayList<String> mUrls;
    private int mPos;
    private String mTitle;

    /**
     * Sets a literal title. pos need not be in range, because onCreateView clamps it against the
     * URL count.
     */
    public static FragmentFullScreenImage newInstance(String title, int pos, ArrayList<String> urls) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POS, pos);
        bundle.putString(KEY_TITLE, title);
        bundle.putStringArrayList(KEY_URLS, urls);
        FragmentFullScreenImage fragment = new FragmentFullScreenImage();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets a string resource id as the title. onCreate looks it up only when no KEY_TITLE string
     * is present.
     */
    public static FragmentFullScreenImage newInstance(int titleRes, int pos, ArrayList<String> urls) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POS, pos);
        bundle.putInt(KEY_TITLE_RES, titleRes);
        bundle.putStringArrayList(KEY_URLS, urls);
        FragmentFullScreenImage fragment = new FragmentFullScreenImage();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so recreation restores the page the user
        // swiped to and the title already resolved from a resource id.
        if(savedInstanceState != null) {
            mUrls = savedInstanceState.getStringArrayList(KEY_URLS);
            mPos = savedInstanceState.getInt(KEY_POS, 0);
            mTitle = savedInstanceState.getString(KEY_TITLE);
        } else {
            Bundle bundle = getArguments();
            mUrls = bundle.getStringArrayList(KEY_URLS);
            mPos = bundle.getInt(KEY_POS, 0);
            mTitle = bundle.getString(KEY_TITLE);
            if(mTitle == null) {
                mTitle = getString(bundle.getInt(KEY_TITLE_RES));
            }
        }
        // The adapter is made once per fragment, not per view, so its pool of page views outlives
        // view recreation. Its constructor calls getActivity(), which needs the fragment to be
        // attached, as it is in onCreate.
        mAdapter = new MyPagerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_fullscreen_image,
                container, false);
        TextView title = (TextView) content.findViewById(R.id.title);
        title.setText(mTitle);
        content.findViewById(R.id.back).setOnClickListener(this);
        final TextView pageIndicator = (TextView) content.findViewById(R.id.indicator);
        mViewPager = (ViewPager) content.findViewById(R.id.viewPager1);
        // Keeps up to three pages on each side of the current one. Pages farther away are
        // destroyed, and destroyItem sends their views to the reuse pool.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mAdapter);
        // Clamps the start page into range. With 5 URLs, pos 7 becomes 4. With an empty list, mPos
        // ends at -1 and the guard below skips setCurrentItem and the indicator.
        if(mPos < 0) {
            mPos = 0;
        }
        if(mPos > mAdapter.getCount() - 1) {
            mPos = mAdapter.getCount() - 1;
        }
        if(mAdapter.getCount() > 0) {
            mViewPager.setCurrentItem(mPos);
            // The indicator counts from one, so mPos 2 of 5 URLs reads "3/5".
            pageIndicator.setText(String.format(Locale.CHINA, "%d/%d", mPos + 1, mAdapter
                    .getCount()));
        }
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps mPos in step with swipes so onSaveInstanceState stores the page actually
                // shown.
                mPos = position;
                pageIndicator.setText(String.format(Locale.CHINA, "%d/%d", position + 1, mAdapter
                        .getCount()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter makes the pager destroy its pages, which places their views in the
        // adapter's pool for the next onCreateView.
        mViewPager.setAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_URLS, mUrls);
        outState.putInt(KEY_POS, mPos);
        outState.putString(KEY_TITLE, mTitle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back pops the activity's support fragment back stack, closing this screen.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Each page object is its own View, which is why isViewFromObject compares by identity.
     */
    private class MyPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;
        /**
         * Pool of inflated page views. destroyItem adds views to the end and instantiateItem takes
         * them back from the end.
         */
        private List<View> mRecycledViews;
        private ImageLoader mImageLoader;

        public MyPagerAdapter() {
            mInflater = LayoutInflater.from(getActivity());
            mRecycledViews = new ArrayList<>();
            mImageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            // Null URLs count as zero pages rather than failing.
            return mUrls != null ? mUrls.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // A new view gets its ViewHolder as its tag, so a reused view from the pool needs no
            // findViewById calls.
            if (mRecycledViews.isEmpty()) {
                view = mInflater.inflate(R.layout.pager_item_image_viewer, container, false);
                ViewHolder holder = new ViewHolder();
                holder.image = (TouchImageView) view.findViewById(R.id.touchImageView1);
                holder.progress = view.findViewById(R.id.progress);
                view.setTag(holder);
            } else {
                // reuse a page view released by destroyItem
                view = mRecycledViews.remove(mRecycledViews.size() - 1);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The holder is passed as the load listener, so its callbacks toggle the progress view
            // of this page only.
            holder.image.setImageUri(mUrls.get(position), (ImageLoader.LoadListener) holder, null);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // After removal from the pager, the view goes back to the pool instead of being
            // discarded.
            container.removeView(view);
            mRecycledViews.add(view);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            }
        }

        /**
         * Holds one page's views and acts as that page's load listener. The progress view shows
         * when a load starts and goes INVISIBLE after success or error, so it keeps its layout
         * space.
         */
        private class ViewHolder implements ImageLoader.LoadListener<NetworkImageView> {
            public TouchImageView image;
            public View progress;

            @Override
            public void onLoadStart(NetworkImageView view, String uri) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadSucceed(NetworkImageView view, String uri,
                    Bitmap bitmap, boolean cache) {
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadError(NetworkImageView view, String uri,
                                    ImageLoader.LoadImageException reason) {
                progress.setVisibility(View.INVISIBLE);
            }
        }
    }
}
