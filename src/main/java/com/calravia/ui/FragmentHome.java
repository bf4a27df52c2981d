/*
 * Builds the home screen from a single HomeInfo request. It shows a RecyclerView whose first row
 * is a header (banner pager, six category tiles, three hot goods, four ad images, a search box and
 * the location) and whose other rows are the hotMallGoods. A LoadingLayout switches between
 * loading, error and main views as the request starts, fails or succeeds, and its pull-to-refresh
 * sends the request again. The adapter lives as long as the fragment, while the views and the city
 * listener are tied to the view's lifetime. Clicks in the header open pages on the parent fragment
 * by reading the model stored in each view's tag.
 */
package com.calravia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;
import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.GoodCategory;
import com.calravia.data.GoodInfo;
import com.calravia.data.Location;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetHomeInfo;
import com.calravia.net.ApiGetHomeInfo.HomeInfo;
import com.calravia.util.CityChangeUtil;
import com.calravia.util.UiUtils;
import com.calravia.widget.InfiniteViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, CityChangeUtil.CityChangeListener {
    /**
     * This is the only request type used, so the callbacks do not check type.
     */
    private static final int API_GET_HOME_INFO = 0;
    private LoadingLayout mLoadingLayout;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private HomeInfo mHomeInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment rather than once per view. A recreated view is reattached to
        // the adapter, which still holds the last HomeInfo.
        mAdapter = new MyAdapter(this);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        super.onApiSucceed(type, api, result);
        // The result is also kept here because onItemClick reads hotMallGoods from it.
        mHomeInfo = (HomeInfo) result;
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
        // setData ignores a reply that is the same object it already holds.
        mAdapter.setData(mHomeInfo);
        Log.e("", "" + result);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.errorView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        // Registered on each view creation and removed in onDestroyView, so a city change only
        // reaches a header that belongs to a live view.
        CityChangeUtil.getInstance().addCityChangeListener(this);
        mLoadingLayout = (LoadingLayout) root.findViewById(R.id.loadingLayout);
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
        mLoadingLayout.setRefreshListener(this);
        mRecyclerView = (RecyclerView) mLoadingLayout.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        // Any earlier home request is cancelled first, so only one reply of this type arrives.
        cancelApi(API_GET_HOME_INFO);
        requestApiMaybeOldData(new ApiGetHomeInfo(), API_GET_HOME_INFO);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so it is detached here, letting the old RecyclerView go.
        mLoadingLayout = null;
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        CityChangeUtil.getInstance().removeCityChangeListener(this);
    }

    @Override
    public void onRefresh() {
        Log.d("TTT", "onRefresh...");
        // Called from the LoadingLayout's refresh gesture. It uses requestApi, not the
        // requestApiMaybeOldData used when the view is created.
        cancelApi(API_GET_HOME_INFO);
        requestApi(new ApiGetHomeInfo(), API_GET_HOME_INFO);
    }

    /**
     * Row 0 is always the header; row n shows hotMallGoods item n - 1.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_GOOD = 2;
        private HomeInfo mHomeInfo;
        private FragmentHome mFragment;
        private int mCount;
        private LayoutInflater mInflater;
        /**
         * Last header holder bound, kept so that updateLocation can reach it without a rebind.
         */
        private HeaderVh mHeaderVh;

        public MyAdapter(FragmentHome fragmentHome) {
            mFragment = fragmentHome;
        }

        public void setData(HomeInfo homeInfo) {
            // A null reply or the same HomeInfo instance leaves the list unchanged. Before the
            // first accepted reply, mCount is 0 and no rows are shown.
            if (mHomeInfo != homeInfo && homeInfo != null) {
                mHomeInfo = homeInfo;
                // One row per hot mall good plus the header: 5 goods give 6 rows, and a null list
                // gives the header alone.
                mCount = homeInfo.hotMallGoods != null ? homeInfo.hotMallGoods.size() + 1 : 1;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is made on first use from the parent's context, because the adapter is
            // built before any view exists.
            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());
            return viewType == TYPE_HEADER ?
                    new HeaderVh(mInflater.inflate(R.layout.header_fragment_home, parent, false), mFragment) :
                    new VH(mInflater.inflate(R.layout.listitem_home_hot_good, parent, false), mFragment);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                HeaderVh headerVh = (HeaderVh) holder;
                headerVh.bindData(mHomeInfo);
                mHeaderVh = headerVh;
            } else {
                VH vh = (VH) holder;
                // Shifts by one for the header, so position 3 binds hotMallGoods index 2.
                vh.bindData(mHomeInfo.hotMallGoods.get(position - 1));
            }
        }

        public void updateLocation() {
            if (mHeaderVh != null)
                mHeaderVh.updateLocation();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_GOOD;
        }

        @Override
        public int getItemCount() {
            return mCount;
        }
    }

    private static class HeaderVh extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final int TAG_TYPE = 123;
        private InfiniteViewPager mViewPager;
        private TextView mLocation;
        /**
         * The constructor fills the slot lists in layout order, so index i in every list of a
         * section refers to the same tile; bindData walks them by that index.
         */
        private List<NetworkImageView> mCategoryImages = new ArrayList<>(6);
        private List<TextView> mCategoryNames = new ArrayList<>(6);
        private List<View> mCategoryView = new ArrayList<>(6);

        private List<NetworkImageView> mHotGoodImages = new ArrayList<>(3);
        private List<TextView> mHotPrices = new ArrayList<>(3);
        private List<TextView> mHotPriceMarket = new ArrayList<>(3);
        private List<View> mHotGoodViews = new ArrayList<>(3);

        private List<NetworkImageView> mAdGoodImages = new ArrayList<>(4);
        private ImageAdapter mImageAdapter;
        private FragmentHome mFragment;

        /**
         * Collects each tile's child views in fixed id order. It makes this holder the click
         * listener for every tile, the search box and the location label, then shows the current
         * location.
         */
        public HeaderVh(View itemView, FragmentHome fragmentHome) {
            super(itemView);
            mFragment = fragmentHome;
            mImageAdapter = new ImageAdapter();
            mViewPager = (InfiniteViewPager) itemView.findViewById(R.id.headerImages);
            mViewPager.setAdapter(mImageAdapter);

            int[] ids = {
                    R.id.category1, R.id.category2, R.id.category3,
                    R.id.category4, R.id.category5, R.id.category6
            };
            for (int id : ids) {
                View category = itemView.findViewById(id);
                category.setOnClickListener(this);
                mCategoryView.add(category);
                mCategoryImages.add((NetworkImageView) category.findViewById(R.id.image));
                mCategoryNames.add((TextView) category.findViewById(R.id.name));
            }

            ids = new int[]{
                    R.id.hot1, R.id.hot2, R.id.hot3
            };
            for (int id : ids) {
                View view = itemView.findViewById(id);
                view.setOnClickListener(this);
                mHotGoodViews.add(view);
                mHotGoodImages.add((NetworkImageView) view.findViewById(R.id.image));
                mHotPrices.add((TextView) view.findViewById(R.id.price));
                mHotPriceMarket.add((TextView) view.findViewById(R.id.priceMarket));
            }

            ids = new int[]{
                    R.id.good1, R.id.good2, R.id.good3, R.id.good4
            };
            for (int id : ids) {
                View view = itemView.findViewById(id);
                view.setOnClickListener(this);
                // The four ad slots are image views themselves, so each view is both the click
                // target and the image.
                mAdGoodImages.add((NetworkImageView) view);
            }
            itemView.findViewById(R.id.searchEdit).setOnClickListener(this);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mLocation.setOnClickListener(this);
            updateLocation();
        }

        public void updateLocation() {
            // Shows the district when one is set and falls back to the city name otherwise.
            Location location = WhxStorage.getInstance().getCurrentLocation();
            if (TextUtils.isEmpty(location.district))
                mLocation.setText(location.city);
            else
                mLocation.setText(location.district);
        }

        public void bindData(HomeInfo homeInfo) {
            // Each section is only touched when its list is non-null; a null list leaves whatever
            // the last bind showed.
            if (homeInfo.categories != null) {
                int size = homeInfo.categories.size();
                for (int i = 0; i < 6; i++) {
                    // Slots past the end of the list are made INVISIBLE, which keeps their space
                    // in the layout; with 4 categories, slots 4 and 5 are hidden. Items beyond the
                    // sixth are never shown.
                    if (i >= size) {
                        mCategoryView.get(i).setVisibility(View.INVISIBLE);
                    } else {
                        GoodCategory category = homeInfo.categories.get(i);
                        mCategoryImages.get(i).setImageUri(category.image);
                        mCategoryNames.get(i).setText(category.name);
                        // The tile's tag carries its model, which onClick uses to choose the page
                        // to open.
                        mCategoryView.get(i).setTag(category);
                        mCategoryView.get(i).setVisibility(View.VISIBLE);
                    }
                }
            }

            if (homeInfo.hotMerchantGoods != null) {
                Context context = mViewPager.getContext();
                int size = homeInfo.hotMerchantGoods.size();
                for (int i = 0; i < 3; i++) {
                    if (i >= size) {
                        mHotGoodViews.get(i).setVisibility(View.INVISIBLE);
                    } else {
                        GoodInfo goodInfo = homeInfo.hotMerchantGoods.get(i);
                        mHotGoodImages.get(i).setImageUri(goodInfo.image);
                        // Hot prices and market prices both use the home_price_format string.
                        mHotPrices.get(i).setText(context.getString(R.string.home_price_format, goodInfo.price));
                        mHotPriceMarket.get(i).setText(context.getString(R.string.home_price_format, goodInfo.marketPrice));
                        mHotGoodViews.get(i).setTag(goodInfo);
                        mHotGoodViews.get(i).setVisibility(View.VISIBLE);
                    }
                }
            }

            if (homeInfo.merchantGoods != null) {
                int size = homeInfo.merchantGoods.size();
                Log.e("", "good size:" + size);
                for (int i = 0; i < 4; i++) {
                    if (i >= size) {
                        // Ad slots follow the same rule: with 2 merchant goods, slots 2 and 3 are
                        // hidden.
                        mAdGoodImages.get(i).setVisibility(View.INVISIBLE);
                    } else {
                        GoodInfo goodInfo = homeInfo.merchantGoods.get(i);
                        mAdGoodImages.get(i).setImageUri(goodInfo.image);
                        mAdGoodImages.get(i).setTag(goodInfo);
                        mAdGoodImages.get(i).setVisibility(View.VISIBLE);
                    }
                }
            }
            // Banner images are set on every bind, even when the list is null, which empties the
            // pager.
            mImageAdapter.setData(homeInfo.headerImages);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.searchEdit) {
                // Pages open on the parent of the home fragment, not on the home fragment itself.
                UiUtils.showSubFragment(mFragment.getParentFragment(), new FragmentHomeSearch());
            } else if (v.getId() == R.id.location) {
                // The location dialog is shown in the home fragment's child manager, tagged with
                // its class name.
                new DialogLocation().show(mFragment.getChildFragmentManager(), DialogLocation.class.getName());
            } else {
                Object tag = v.getTag();
                // Category tiles carry a GoodCategory, while hot and ad goods carry a GoodInfo. A
                // view whose tag holds neither does nothing.
                if (tag instanceof GoodCategory) {
                    GoodCategory category = (GoodCategory) tag;
                    UiUtils.showSubFragment(mFragment.getParentFragment(), FragmentGoodList.newInstance(category));
                } else if (tag instanceof GoodInfo) {
                    GoodInfo goodInfo = (GoodInfo) tag;
                    UiUtils.showSubFragment(mFragment.getParentFragment(), FragmentGoodDetail.newInstance(goodInfo.id));
                }
            }
        }

        private class ImageAdapter extends PagerAdapter implements View.OnClickListener {
            /**
             * The pager's own list. setData copies the given items into it, so it changes only
             * through setData.
             */
            private List<GoodInfo> mHeaderInfos = new ArrayList<>();

            public void setData(List<GoodInfo> infos) {
                mHeaderInfos.clear();
                if (infos != null)
                    mHeaderInfos.addAll(infos);
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return mHeaderInfos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a new image view that serves as its own key object. That is why
                // isViewFromObject compares identity and destroyItem removes the object directly.
                NetworkImageView imageView = new NetworkImageView(container.getContext());
                imageView.setImageUri(mHeaderInfos.get(position).image);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                container.addView(imageView);
                // Tagged with its GoodInfo so the shared click listener can open that good's
                // detail.
                imageView.setTag(mHeaderInfos.get(position));
                imageView.setOnClickListener(this);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View view = (View) object;
                container.removeView(view);
            }

            @Override
            public void onClick(View v) {
                GoodInfo goodInfo = (GoodInfo) v.getTag();
                UiUtils.showSubFragment(mFragment.getParentFragment(), FragmentGoodDetail.newInstance(goodInfo.id));
            }
        }
    }

    /**
     * pos is an index into hotMallGoods, already shifted past the header by the caller. Opening
     * the page needs the activity to be a MainActivity.
     */
    private void onItemClick(int pos) {
        GoodInfo goodInfo = mHomeInfo.hotMallGoods.get(pos);
        ((MainActivity) getActivity()).jumpNewFragment(FragmentPointGoodDetail.newInstance(goodInfo.id), "FragmentPointGoodDetail");
    }

    private static class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FragmentHome mFragment;
        private NetworkImageView mImage;
        private TextView mName;
        private TextView mPrice;
        private TextView mPoints;

        public VH(View itemView, FragmentHome fragment) {
            super(itemView);
            mFragment = fragment;
            itemView.setOnClickListener(this);
            mImage = (NetworkImageView) itemView.findViewById(R.id.image);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPrice = (TextView) itemView.findViewById(R.id.price);
            mPoints = (TextView) itemView.findViewById(R.id.point);
        }

        public void bindData(GoodInfo info) {
            Context context = itemView.getContext();
            mImage.setImageUri(info.image);
            mName.setText(info.name);
            mPrice.setText(context.getString(R.string.home_market_price_format, info.marketPrice));
            // The point text is formatted and then parsed as HTML, so markup in the home_point
            // string styles it.
            String formatPoint = String.format(context.getString(R.string.home_point), info.points);
            mPoints.setText(Html.fromHtml(formatPoint));
        }

        @Override
        public void onClick(View v) {
            // The adapter position is one ahead of the list index because of the header row, so
            // position 2 gives index 1.
            mFragment.onItemClick(getAdapterPosition() - 1);
        }
    }

    @Override
    public void onCityChanged() {
        mAdapter.updateLocation();
    }
}
