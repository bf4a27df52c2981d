/*
 * Shows the points home screen as one RecyclerView: a header row with an image pager, a search box
 * and the current location, then each category as a group row followed by its point goods as item
 * rows. onCreateView installs the adapter, registers for city changes and requests
 * ApiGetPointHomeInfo. onApiSucceed switches the LoadingLayout to its main view and hands the
 * result to MyAdapter, which maps every list position to a group or item. Pull-to-refresh repeats
 * the request with requestApi. City changes reach the bound header through the adapter. Clicks
 * open detail, list or search fragments through the parent fragment.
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
import android.util.SparseArray;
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
import com.calravia.data.PointCategory;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetPointHomeInfo;
import com.calravia.util.CityChangeUtil;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.UiUtils;
import com.calravia.widget.InfiniteViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentPointHome extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        CityChangeUtil.CityChangeListener{
    /**
     * Key under which the single home-info request is started and cancelled.
     */
    private final static int API_GET_HOME_INFO = 0;

    private RecyclerView mRecyclerView;
    private LoadingLayout mLoadingLayout;
    private MyAdapter mAdapter;
    private ApiGetPointHomeInfo.PointHomeInfo mHomeInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment, not per view, so a recreated view gets the
        // same adapter with its data still loaded.
        mAdapter = new MyAdapter(this);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object data) {
        super.onApiSucceed(type, api, data);
        // The cast holds because the only request this fragment starts is ApiGetPointHomeInfo. The
        // header's search click and the group click read this field.
        mHomeInfo = (ApiGetPointHomeInfo.PointHomeInfo) data;
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
        // setData skips the call when given the same object or null, so a repeated delivery of the
        // same result does not rebuild the list.
        mAdapter.setData(mHomeInfo);
        Log.e("", "" + data);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo errorInfo) {
        super.onApiError(type, api, errorInfo);
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.errorView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Registration follows the view's lifetime; onDestroyView removes the listener again.
        CityChangeUtil.getInstance().addCityChangeListener(this);
        mLoadingLayout = (LoadingLayout) view.findViewById(R.id.loadingLayout);
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
        mLoadingLayout.setRefreshListener(this);
        mRecyclerView = (RecyclerView) mLoadingLayout.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        // Cancelling first keeps at most one home request pending when the view is created again.
        cancelApi(API_GET_HOME_INFO);
        requestApiMaybeOldData(new ApiGetPointHomeInfo(), API_GET_HOME_INFO);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLoadingLayout = null;
        // The adapter outlives the view, so it is detached from the RecyclerView before the view
        // reference is dropped.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        CityChangeUtil.getInstance().removeCityChangeListener(this);
    }

    @Override
    public void onRefresh() {
        // Same request as onCreateView, but started with requestApi rather than
        // requestApiMaybeOldData.
        cancelApi(API_GET_HOME_INFO);
        requestApi(new ApiGetPointHomeInfo(), API_GET_HOME_INFO);
    }

    private void onItemClick(PointCategory.PointInfo pointInfo){
        UiUtils.showSubFragment(getParentFragment(), FragmentPointGoodDetail.newInstance(pointInfo.id));
    }

    @Override
    public void onCityChanged() {
        // Only takes effect once the header has been bound; before that the adapter holds no
        // header holder.
        mAdapter.updateLocation();
    }

    /**
     * Header row. It owns the image pager's adapter and shows the location, which it reads again
     * from WhxStorage on every updateLocation call.
     */
    private class HeaderVh extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final int TAG_TYPE = 123;
        private InfiniteViewPager mViewPager;
        private FragmentPointHome mFragment;
        private ImageAdapter mImageAdapter;
        private TextView mLocation;

        public HeaderVh(View itemView, FragmentPointHome fragment) {
            super(itemView);
            mFragment = fragment;
            mImageAdapter = new ImageAdapter();
            mViewPager = (InfiniteViewPager) itemView.findViewById(R.id.headerImages);
            mViewPager.setAdapter(mImageAdapter);
            itemView.findViewById(R.id.searchEdit).setOnClickListener(this);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mLocation.setOnClickListener(this);
            updateLocation();
        }

        /**
         * Shows the district when it has text, else the city; for example a location with an empty
         * district shows only the city name.
         */
        public void updateLocation(){
            Location location = WhxStorage.getInstance().getCurrentLocation();
            if(TextUtils.isEmpty(location.district)){
                mLocation.setText(location.city);
            }else{
                mLocation.setText(location.district);
            }
        }

        public void bindData(ApiGetPointHomeInfo.PointHomeInfo homeInfo) {
            mImageAdapter.setData(homeInfo.headerImages);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.searchEdit){
                // Reads the outer fragment's mHomeInfo, so it needs home data loaded; the cast
                // requires categories to be an ArrayList.
                UiUtils.showSubFragment(mFragment.getParentFragment(), FragmentHomeSearch.newInstance((ArrayList<PointCategory>) mHomeInfo.categories));
            }else if(v.getId() == R.id.location){
                new DialogLocation().show(mFragment.getChildFragmentManager(), DialogLocation.class.getName());
            }else{
                // Any other clicked view is dispatched on its tag; a GoodCategory tag opens the
                // good list for that category.
                Object tag = v.getTag();
                if(tag instanceof GoodCategory){
                    GoodCategory category = (GoodCategory) v.getTag();
                    UiUtils.showSubFragment(mFragment.getParentFragment(), FragmentGoodList.newInstance(category));
                }else if(tag instanceof GoodInfo){

                }
            }
        }

        /**
         * Pager adapter over the header images. setData copies the given list into its own, and
         * null just empties it.
         */
        private class ImageAdapter extends PagerAdapter {
            private List<GoodInfo> mHeaderInfos = new ArrayList<>();

            public void setData(List<GoodInfo> infos) {
                mHeaderInfos.clear();
                if (infos != null) {
                    mHeaderInfos.addAll(infos);
                }
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return mHeaderInfos.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the page view itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new image view is made for every page instantiated and is removed again in
                // destroyItem.
                NetworkImageView imageView = new NetworkImageView(container.getContext());
                imageView.setImageUri(mHeaderInfos.get(position).image);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        }
    }

    /**
     * Group title row; its split line and colors come from the category's groupIndex, which
     * recountAndNotify assigns.
     */
    private class GroupVh extends ModelViewHolder<PointCategory> implements View.OnClickListener {
        private View mGroupSplit;
        private View mLeftColor;
        private TextView mName;
        private TextView mMore;
        private View mGroupContent;
        /**
         * Colors are reused in a cycle of four across groups.
         */
        private int[] mGroupColors = new int[]{0xffeb2032, 0xfff99804, 0xff7686f0, 0xff1bcd8e};

        public GroupVh(View itemView) {
            super(itemView);
            mGroupSplit = itemView.findViewById(R.id.groupSplit);
            mLeftColor = itemView.findViewById(R.id.leftColor);
            mName = (TextView) itemView.findViewById(R.id.name);
            mMore = (TextView) itemView.findViewById(R.id.more);
            mGroupContent = itemView.findViewById(R.id.groupContent);
            mGroupContent.setOnClickListener(this);
        }

        @Override
        public void onBind(PointCategory data) {
            // The split line is hidden only above the first group.
            mGroupSplit.setVisibility(data.groupIndex == 0 ? View.GONE : View.VISIBLE);
            // For example groupIndex 5 gives 5 % 4 = 1, the second color, which the bar, the name
            // and the "more" text all share.
            int color = mGroupColors[data.groupIndex % mGroupColors.length];
            mLeftColor.setBackgroundColor(color);
            mName.setText(data.name);
            mName.setTextColor(color);
            mMore.setTextColor(color);
        }

        @Override
        public void onClick(View v) {
            // Opens the point list for this group's category with no keyword, passing all home
            // categories along.
            UiUtils.showSubFragment(getParentFragment(), FragmentPointList.newInstance(mHomeInfo.categories, data, null));
        }
    }

    /**
     * Row for one point good; a click hands the bound item to the fragment to open its detail.
     */
    private class ItemVh extends ModelViewHolder<PointCategory.PointInfo> implements View.OnClickListener {
        private NetworkImageView mImage;
        private TextView mName;
        private TextView mPrice;
        private TextView mPoints;
        private FragmentPointHome mFragment;

        public ItemVh(View itemView, FragmentPointHome fragment) {
            super(itemView);
            mFragment = fragment;
            itemView.setOnClickListener(this);
            mImage = (NetworkImageView) itemView.findViewById(R.id.image);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPrice = (TextView) itemView.findViewById(R.id.price);
            mPoints = (TextView) itemView.findViewById(R.id.point);
        }

        @Override
        public void onClick(View v) {
            mFragment.onItemClick(data);
        }

        @Override
        public void onBind(PointCategory.PointInfo data) {
            Context context = itemView.getContext();
            mImage.setImageUri(data.image);
            mName.setText(data.name);
            mPrice.setText(context.getString(R.string.home_market_price_format, data.marketPrice));
            // The formatted string is parsed as HTML, so markup in the resource around the points
            // number is rendered.
            String text = String.format(context.getString(R.string.home_point), data.points);
            mPoints.setText(Html.fromHtml(text));
        }
    }

    /**
     * Flattens the categories into one list: position 0 is the header, then each category's group
     * row followed by its item rows.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int TYPE_HEADER = 1;
        private final static int TYPE_GROUP = 2;
        private final static int TYPE_ITEM = 3;

        /**
         * Map from adapter position to group and item indices; it has no entry for position 0, the
         * header.
         */
        private SparseArray<ItemInfo> mItemInfos = new SparseArray<>();
        /**
         * Total row count; 0 until the first setData, so nothing is bound before data arrives.
         */
        private int mCount;
        private FragmentPointHome mFragment;
        private ApiGetPointHomeInfo.PointHomeInfo mHomeInfo;
        private LayoutInflater mInflater;
        private HeaderVh mHeaderVh;

        public MyAdapter(FragmentPointHome fragment) {
            mFragment = fragment;
        }

        /**
         * Rebuilds the position map and count from scratch, then refreshes the list. For example,
         * category A with 2 goods and category B with null pointInfos give header 0, A at 1, A's
         * goods at 2 and 3, B at 4, and a count of 5. It also writes each category's groupIndex.
         */
        private void recountAndNotify(List<PointCategory> data) {
            mItemInfos.clear();
            mCount = 0;
            int position = 0;

            int size = data.size();
            mCount += 1;
            // header
            position += 1;

            for (int i = 0; i < size; i++) {
                PointCategory category = data.get(i);
                category.groupIndex = i;
                mItemInfos.put(position, new ItemInfo(i));
                position += 1;
                mCount += 1;
                if (category.pointInfos != null) {
                    mCount += category.pointInfos.size();
                    int goodsSize = category.pointInfos.size();
                    for (int j = 0; j < goodsSize; j++) {
                        mItemInfos.put(position, new ItemInfo(i, j));
                        position += 1;
                    }
                }
            }
            notifyDataSetChanged();
        }

        public void setData(ApiGetPointHomeInfo.PointHomeInfo homeInfo) {
            // Compared by identity: the same object or null leaves the current rows as they are.
            if (mHomeInfo == homeInfo) {
                return;
            } else if (homeInfo == null) {
                return;
            }

            mHomeInfo = homeInfo;
            recountAndNotify(homeInfo.categories);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is taken from the first parent and reused for all later rows.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case TYPE_HEADER:
                    holder = new HeaderVh(mInflater.inflate(R.layout.header_fragment_point_home, parent, false), mFragment);
                    break;
                case TYPE_GROUP:
                    holder = new GroupVh(mInflater.inflate(R.layout.listitem_home_point_group, parent, false));
                    break;
                case TYPE_ITEM:
                    holder = new ItemVh(mInflater.inflate(R.layout.listitem_home_hot_good, parent, false), mFragment);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header is bound with the whole home info and kept so that updateLocation can
            // reach it.
            if (position == 0) {
                HeaderVh vh = (HeaderVh) holder;
                vh.bindData(mHomeInfo);
                mHeaderVh = vh;
                return;
            }
            ItemInfo itemInfo = mItemInfos.get(position);
            // Every other position is resolved through the map to a category, and for item rows to
            // a good inside it.
            PointCategory category = mHomeInfo.categories.get(itemInfo.group);
            if (itemInfo.isGroup) {
                GroupVh vh = (GroupVh) holder;
                vh.bind(category);
            } else {
                PointCategory.PointInfo pointInfo = category.pointInfos.get(itemInfo.item);
                ItemVh vh = (ItemVh) holder;
                vh.bind(pointInfo);
            }
        }

        public void updateLocation(){
            if(mHeaderVh != null){
                mHeaderVh.updateLocation();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header; other rows take their type from the map entry.
            int type = TYPE_ITEM;
            if (position == 0) {
                // header
                type = TYPE_HEADER;
            } else {
                ItemInfo itemInfo = mItemInfos.get(position);
                type = itemInfo.isGroup ? TYPE_GROUP : TYPE_ITEM;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        /**
         * Position entry: a group row has item -1, an item row has the index of the good within
         * its group.
         */
        private class ItemInfo {
            public final boolean isGroup;
            public final int group;
            public final int item;

            public ItemInfo(int groupIndex) {
                this.isGroup = true;
                this.group = groupIndex;
                this.item = -1;
            }

            public ItemInfo(int groupIndex, int itemIndex) {
                this.isGroup = false;
                this.group = groupIndex;
                this.item = itemIndex;
            }
        }
    }
}
