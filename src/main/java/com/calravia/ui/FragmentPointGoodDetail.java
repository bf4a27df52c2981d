/*
 * Shows the details of one points-redeemable good, identified by an id that newInstance passes in
 * through the fragment arguments. Once the view exists it requests the detail. On success,
 * onApiSucceed fills the header image carousel and the text fields, enables the buy button and
 * builds a three-tab pager: basic text, an image grid, and a web view of the parameters. Taps on
 * the header carousel and on the grid both go through onClickImage to a full-screen viewer.
 * mGoodDetail is set only in onApiSucceed and is read by MyAdapter, the buy click and
 * onClickImage, so all three depend on a load having succeeded.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetPointGoodDetail;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;
import com.calravia.util.UiUtils;
import com.calravia.widget.InfiniteViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentPointGoodDetail extends BaseFragment implements View.OnClickListener {
    /**
     * Arguments key for the good id; newInstance writes it and onCreate reads it back.
     */
    private final static String KEY_POINTID = "POINTID";
    private long mPointId;
    /**
     * Request type used for both cancelApi and requestApiMaybeOldData. onApiSucceed does not check
     * the type and casts every result to GoodDetail, which works because this is the only request
     * the fragment issues.
     */
    private final static int API_GET_POINT_GOOD_DETAIL = 1;
    /**
     * Stays null until the first successful response and is replaced on each later one.
     */
    private ApiGetPointGoodDetail.GoodDetail mGoodDetail;
    /**
     * Starts disabled in onCreateView and is enabled only once a goodInfo has arrived, so a buy
     * click always sees a loaded mGoodDetail.
     */
    private Button mBuy;

    /**
     * Keeping the id in the arguments lets it be read again if the framework recreates the
     * fragment from its saved state.
     */
    public static FragmentPointGoodDetail newInstance(long pointId) {
        Bundle args = new Bundle();
        args.putLong(KEY_POINTID, pointId);
        FragmentPointGoodDetail fragment = new FragmentPointGoodDetail();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance; without arguments, getArguments()
        // would be null here.
        mPointId = getArguments().getLong(KEY_POINTID);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_good_detail, container, false);
        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.getPointHint).setOnClickListener(this);
        mBuy = (Button) root.findViewById(R.id.buy);
        mBuy.setEnabled(false);
        mBuy.setOnClickListener(this);
        return root;
    }

    private void loadData() {
        // Cancels under the same type id before issuing the new request, so a repeated call does
        // not leave two requests of this type running.
        cancelApi(API_GET_POINT_GOOD_DETAIL);
        requestApiMaybeOldData(new ApiGetPointGoodDetail(mPointId), API_GET_POINT_GOOD_DETAIL);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request starts only after the view exists, because onApiSucceed looks up its widgets
        // through getView().
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getFragmentManager().popBackStack();
                break;

            case R.id.getPointHint:
                new DialogGetPoints().show(getChildFragmentManager(), DialogGetPoints.class.getName());
                break;

            case R.id.buy:
                // Logged-in users get the purchase dialog with the loaded detail; everyone else is
                // sent to the login screen instead.
                if (WhxStorage.getInstance().isLogined()) {
                    DialogPointsBuy.newInstance(mGoodDetail).show(getChildFragmentManager(), DialogPointsBuy.class.getName());
                } else {
                    UiUtils.showSubFragment(this, new FragmentLogin());
                }
                break;
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        // The root view is needed for every lookup below, so a result must arrive while the view
        // still exists.
        View root = getView();

        mGoodDetail = (ApiGetPointGoodDetail.GoodDetail) result;
        ApiGetPointGoodDetail.GoodInfo goodInfo = mGoodDetail.goodInfo;
        if (goodInfo != null) {
            ImageAdapter imageAdapter = new ImageAdapter();
            // setData treats a null list as empty, so a good without images gets an empty carousel
            // rather than a crash.
            imageAdapter.setData(goodInfo.images);
            InfiniteViewPager imagePager = (InfiniteViewPager) root.findViewById(R.id.headerImages);
            imagePager.setAdapter(imageAdapter);

            TextView name = (TextView) root.findViewById(R.id.name);
            name.setText(goodInfo.title);

            TextView priceMarket = (TextView) root.findViewById(R.id.priceMarket);
            // The market price is placed into a formatted string resource, while the points value
            // below is shown as a bare number.
            priceMarket.setText(getString(R.string.pointdetail_market_price, goodInfo.marketPrice));

            TextView points = (TextView) root.findViewById(R.id.points);
            points.setText(String.valueOf(goodInfo.points));

            TextView goodNo = (TextView) root.findViewById(R.id.goodNo);
            goodNo.setText(getString(R.string.pointdetail_no, goodInfo.no));
        }
        // Without goodInfo there is nothing to buy and no tabs to fill.
        if (goodInfo == null) {
            return;
        }

        mBuy.setEnabled(true);

        // MyAdapter reads mGoodDetail.goodInfo in its constructor, so it must be built after the
        // assignment above and the null check.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.fragmentContent);
        viewPager.setAdapter(adapter);
        // With three pages and a limit of 3 on each side, every tab stays instantiated once
        // created and is not rebuilt when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tab);
        // Tab labels come from MyAdapter.getPageTitle, in page order.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Turns the ImageInfo list into plain URLs for the viewer; pos indexes the same list, so
     * tapping the third image passes pos 2 together with the third URL.
     */
    private void onClickImage(List<ApiGetPointGoodDetail.ImageInfo> images, int pos) {
        ArrayList<String> imageUrls = new ArrayList<>(images.size());
        for (ApiGetPointGoodDetail.ImageInfo image : images) {
            imageUrls.add(image.url);
        }

        // Image clicks come from the header pager and FragmentImages, both filled from goodInfo,
        // so goodInfo is set when this runs.
        UiUtils.showSubFragment(this, FragmentFullScreenImage.newInstance(mGoodDetail.goodInfo.title, pos, imageUrls));
    }

    private class ImageAdapter extends PagerAdapter implements View.OnClickListener {
        /**
         * Holds a copy of the entries, so the list passed to setData can change later without
         * affecting the pager.
         */
        private List<ApiGetPointGoodDetail.ImageInfo> mHeaderInfos = new ArrayList<>();

        public void setData(List<ApiGetPointGoodDetail.ImageInfo> infos) {
            mHeaderInfos.clear();
            if (infos != null) {
                mHeaderInfos.addAll(infos);
            }
            // Tells the pager that its count and pages have changed, so existing pages are rebuilt
            // from the new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mHeaderInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            NetworkImageView imageView = new NetworkImageView(container.getContext());
            imageView.setImageUri(mHeaderInfos.get(position).url);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView);
            // The ImageInfo is kept as the tag so that onClick can find the tapped entry's
            // position.
            imageView.setTag(mHeaderInfos.get(position));
            imageView.setOnClickListener(this);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView from instantiateItem, using the view that served as the key.
            container.removeView((View) object);
        }

        @Override
        public void onClick(View v) {
            // Finds the position of the tapped entry's tag with indexOf. If entries compare equal,
            // the first matching index is used.
            onClickImage(mHeaderInfos, mHeaderInfos.indexOf(v.getTag()));
        }
    }

    private class MyAdapter extends FragmentPagerAdapter {
        /**
         * The two lists are parallel: the fragment at index i is shown under the title at index i.
         */
        private List<Fragment> mFragments = new ArrayList<>(3);
        private List<String> mTabs = new ArrayList<>(3);

        public MyAdapter(FragmentManager fm) {
            super(fm);

            ApiGetPointGoodDetail.GoodInfo goodInfo = mGoodDetail.goodInfo;

            // A positive store value picks the in-stock text; zero or a negative value picks the
            // none text.
            String store = getString(goodInfo.store > 0 ? R.string.pointbuy_buy_count : R.string.pointbuy_buy_count_none);
            // sendMethod 0 selects one delivery text, and any other value selects the third-party
            // text.
            String send = getString(goodInfo.sendMethod == 0 ? R.string.pointbuy_buy_send_by_hjf : R.string.pointbuy_buy_send_by_third);
            // The good number, stock text and delivery text fill the basic string's format
            // arguments in that order.
            String basic = getString(R.string.pointbuy_basic, goodInfo.no, store, send);
            mFragments.add(FragmentText.newInstance(basic));
            // The cast succeeds only if productImages is an ArrayList at runtime; any other List
            // type throws a ClassCastException here.
            mFragments.add(FragmentImages.newInstance((ArrayList<ApiGetPointGoodDetail.ImageInfo>) goodInfo.productImages));
            mFragments.add(FragmentWebview.newInstance(goodInfo.param));

            mTabs.add(getString(R.string.pointdetail_basic));
            mTabs.add(getString(R.string.pointdetail_image_detail));
            mTabs.add(getString(R.string.pointdetail_params));
        }

        @Override
        public Fragment getItem(int position) {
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

    public static class FragmentImages extends LoadingFragment {
        private final static String KEY_IMAGES = "IMAGES";
        private List<ApiGetPointGoodDetail.ImageInfo> mImages;
        /**
         * Filled once from the arguments and also read by ImageItem when an image is tapped.
         */
        private ImageAdapter mImageAdapter = new ImageAdapter();
        /**
         * Makes sure the adapter is filled only on the first onStart of this instance.
         */
        private boolean mDataLoaded;

        public static FragmentImages newInstance(ArrayList<ApiGetPointGoodDetail.ImageInfo> images) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(KEY_IMAGES, images);
            FragmentImages fragment = new FragmentImages();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_points, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loadingLayout);
            // The images come from the arguments and nothing is fetched, so pull-to-refresh is
            // turned off.
            loadingLayout.setEnableRefresh(false);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restored from the parcelable list stored by newInstance.
            mImages = getArguments().getParcelableArrayList(KEY_IMAGES);
        }

        @Override
        protected void configRecyclerView(RecyclerView recyclerView) {
            // Shows the images in a grid four columns wide.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            recyclerView.setAdapter(mImageAdapter);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (!mDataLoaded) {
                mDataLoaded = true;
                mImageAdapter.setData(mImages);
                // Reports a finished load with the number of images so the loading layout can
                // leave its loading state.
                notifyLoadFinish(true, mImages.size(), false);
            } else {
                // Later starts, such as returning to this tab, report the same finished state
                // again without filling the adapter a second time.
                notifyLoadFinish(true, mImages.size(), false);
            }
        }

        /**
         * Left empty because all data comes from the arguments; there is nothing to load or page.
         */
        @Override
        protected void loadData() {
        }

        @Override
        protected void loadMore(int start) {
        }

        private class ImageAdapter extends RecyclerArrayAdapter<ApiGetPointGoodDetail.ImageInfo, ImageItem> {
            @Override
            public ImageItem onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
                return new ImageItem(inflater.inflate(R.layout.listitem_points_image, parent, false));
            }

            @Override
            public void onBindViewHolder(ImageItem holder, int position, ApiGetPointGoodDetail.ImageInfo data) {
                holder.bind(data);
            }
        }

        /**
         * Holder for one grid image; taps are forwarded to the hosting detail fragment.
         */
        private class ImageItem extends ModelViewHolder<ApiGetPointGoodDetail.ImageInfo> implements View.OnClickListener {
            private NetworkImageView mImage;

            public ImageItem(View itemView) {
                super(itemView);
                mImage = (NetworkImageView) itemView.findViewById(R.id.image);
                mImage.setOnClickListener(this);
            }

            @Override
            public void onBind(ApiGetPointGoodDetail.ImageInfo data) {
                mImage.setImageUri(data.url);
            }

            /**
             * This fragment is created in the parent's child fragment manager through MyAdapter,
             * so its parent is a FragmentPointGoodDetail. getAdapterPosition indexes
             * mImageAdapter's data, the same list that is passed along.
             */
            @Override
            public void onClick(View v) {
                ((FragmentPointGoodDetail) getParentFragment()).onClickImage(mImageAdapter.getData(), getAdapterPosition());
            }
        }
    }

    /**
     * Displays one preformatted string, which MyAdapter uses for the basic-info tab.
     */
    public static class FragmentText extends BaseFragment {
        private final static String KEY_TEXT = "TEXT";
        private String mText;

        public static FragmentText newInstance(String text) {
            Bundle args = new Bundle();
            args.putString(KEY_TEXT, text);
            FragmentText fragment = new FragmentText();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read in onCreate, which the lifecycle runs before onCreateView, so mText is set when
            // the view is built.
            mText = getArguments().getString(KEY_TEXT);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_point_detail_basic, container, false);
            TextView text = (TextView) root.findViewById(R.id.basicInfo);
            text.setText(mText);

            return root;
        }
    }
}
