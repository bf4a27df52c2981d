/*
 * Lists point goods matching a search rule built from a keyword and/or a category, with paging.
 * newInstance arguments seed the rule, and onCreateView places a FragmentPointRule child in the
 * content area. onRuleChanged, the RuleListener callback, and pull-to-refresh restart at page 1.
 * First-page results replace the adapter data; load-more asks for mCurrentPage + 1 and advances
 * the counter only on success. mGoodInfos keeps the loaded results, so a recreated view shows them
 * without a new request.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.imageloader.NetworkImageView;

import com.huijifen.android.R;
import com.calravia.data.PointCategory;
import com.calravia.data.SearchPointInfo;
import com.calravia.net.ApiSearchPoints;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;
import com.calravia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentPointList extends LoadingFragment implements View.OnClickListener
        , FragmentPointRule.RuleListener {
    private static final String EXTRA_SEARCH_CATEGORY = "searchCategory";
    private static final String EXTRA_SEARCH_KEYWORD = "searchKeyword";
    private static final String EXTRA_POINT_CATEGORIES = "pointCategories";

    /**
     * Separate keys let a first-page search and a next-page load be cancelled and told apart in
     * the callbacks.
     */
    private final static int API_SEARCH_GOODS = 1;
    private final static int API_LOAD_MORE_SEARCH_GOODS = 2;

    private PointCategory mSearchCategory;

    private String mSearchKeyword;

    private GoodAdapter mAdapter;

    private List<SearchPointInfo> mGoodInfos;

    private ArrayList<PointCategory> mPointCategories = new ArrayList<>();

    private FragmentPointRule.PointRule mRule = new FragmentPointRule.PointRule();

    /**
     * Last page loaded successfully; load-more always asks for the page after it.
     */
    private int mCurrentPage = 1;

    public static FragmentPointList newInstance(List<PointCategory> categories,
                                                PointCategory category, String keyword) {
        FragmentPointList fragment = new FragmentPointList();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_SEARCH_CATEGORY, category);
        // The cast requires the caller's list to be an ArrayList or null.
        bundle.putParcelableArrayList(EXTRA_POINT_CATEGORIES, (ArrayList<PointCategory>) categories);
        bundle.putString(EXTRA_SEARCH_KEYWORD, keyword);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchCategory = getArguments().getParcelable(EXTRA_SEARCH_CATEGORY);
        mSearchKeyword = getArguments().getString(EXTRA_SEARCH_KEYWORD);
        ArrayList<PointCategory> pointCategories = getArguments().getParcelableArrayList(EXTRA_POINT_CATEGORIES);
        if (pointCategories != null) {
            mPointCategories.addAll(pointCategories);
        }

        // The keyword may be null; the category id is set only when a category was passed.
        mRule.keyword = mSearchKeyword;
        if (mSearchCategory != null) {
            mRule.categoryId = mSearchCategory.id;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_good_list, container, false);
        TextView title = (TextView) root.findViewById(R.id.title);
        // Shows the keyword if it has text, else the category name, so a call with no keyword
        // needs a category.
        title.setText(TextUtils.isEmpty(mSearchKeyword) ? mSearchCategory.name : mSearchKeyword);

        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.search).setOnClickListener(this);
        // The rule fragment starts from the same categories, category and keyword as this list. It
        // gets its own copy of the list, and replaces the one kept from an earlier view.
        FragmentPointRule fragmentRule = FragmentPointRule.newInstance(new ArrayList<>(mPointCategories), mSearchCategory, mSearchKeyword);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, fragmentRule, FragmentPointRule.class.getName())
                .commit();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept results from an earlier view are shown directly; an empty or missing list triggers
        // a fresh load instead.
        if (mGoodInfos == null || mGoodInfos.isEmpty()) {
            loadData();
        } else {
            notifyLoadFinish(true, mGoodInfos.size(), true);
            mAdapter.setData(mGoodInfos);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.search:
                UiUtils.showSubFragment(this, FragmentHomeSearch.newInstance(mPointCategories));
                break;
        }
    }

    @Override
    public void onRuleChanged(FragmentPointRule.PointRule rule) {
        // Discards the kept results and cancels both requests, so a page for the old rule cannot
        // be appended to the new list.
        mCurrentPage = 1;
        mRule.copyOf(rule);
        mGoodInfos = null;
        cancelApi(API_SEARCH_GOODS);
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        notifyLoading();
        // Like onRefresh, but it takes the new rule and shows the loading state first.
        requestApi(new ApiSearchPoints(mRule, mCurrentPage), API_SEARCH_GOODS);
    }

    @Override
    protected void configRecyclerView(RecyclerView recyclerView) {
        mAdapter = new GoodAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        setupLoadmore();
    }

    @Override
    protected void loadData() {
        cancelApi(API_SEARCH_GOODS);
        // Uses mCurrentPage, which is 1 unless load-more pages have already succeeded.
        requestApiMaybeOldData(new ApiSearchPoints(mRule, mCurrentPage), API_SEARCH_GOODS);
    }

    @Override
    public void onRefresh() {
        mCurrentPage = 1;
        mGoodInfos = null;
        cancelApi(API_SEARCH_GOODS);
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        requestApi(new ApiSearchPoints(mRule, mCurrentPage), API_SEARCH_GOODS);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo errorInfo) {
        if (type == API_SEARCH_GOODS) {
            notifyLoadFinish(false, 0, false);
        } else if (type == API_LOAD_MORE_SEARCH_GOODS) {
            notifyLoadmoreFinish(false, 0, false);
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object data) {
        ApiSearchPoints.SearchResult result = (ApiSearchPoints.SearchResult) data;
        if (type == API_SEARCH_GOODS) {
            // A null result list counts as 0 goods.
            int count = result.goodInfos == null ? 0 : result.goodInfos.size();
            mGoodInfos = result.goodInfos;
            mAdapter.setData(result.goodInfos);
            // More pages are assumed only when the page came back full, e.g. pageSize 20 with 20
            // goods; 7 goods ends paging.
            notifyLoadFinish(true, count, result.pageSize == count);
        } else if (type == API_LOAD_MORE_SEARCH_GOODS) {

            // The page counter moves only here, so after a failed load-more the next attempt asks
            // for the same page.
            mCurrentPage += 1;
            int count = result.goodInfos == null ? 0 : result.goodInfos.size();
            if (result.goodInfos != null) {
                // Kept results grow with each page, so a recreated view shows everything loaded so
                // far.
                mGoodInfos.addAll(result.goodInfos);
            }
            mAdapter.addData(result.goodInfos);
            notifyLoadmoreFinish(true, count, result.pageSize == count);
        }
    }

    @Override
    protected void loadMore(int curentItemCount) {
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        // The counter is not advanced here; the success callback does that.
        requestApi(new ApiSearchPoints(mRule, mCurrentPage + 1), API_LOAD_MORE_SEARCH_GOODS);
    }

    private class ItemVh extends ModelViewHolder<SearchPointInfo> implements View.OnClickListener{
        private TextView mName;
        private TextView mPrice;
        private TextView mOldPrice;
        private NetworkImageView mImage;

        public ItemVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPrice = (TextView) itemView.findViewById(R.id.price);
            mOldPrice = (TextView) itemView.findViewById(R.id.oldPrice);
            mImage = (NetworkImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(SearchPointInfo data) {
            mImage.setImageUri(data.image);
            mName.setText(data.name);
            // The old-price field shows the market price in the yuan format; the main price field
            // shows the points.
            mOldPrice.setText(getString(R.string.search_price_yuan, data.marketPrice));
            mPrice.setText(String.valueOf(data.points));
        }

        @Override
        public void onClick(View v) {
            UiUtils.showSubFragment(FragmentPointList.this, FragmentPointGoodDetail.newInstance(data.id));
        }
    }

    /**
     * Row adapter over SearchPointInfo; setData and addData from the callbacks drive its contents.
     */
    private class GoodAdapter extends RecyclerArrayAdapter<SearchPointInfo, ItemVh>{
        @Override
        public ItemVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new ItemVh(inflater.inflate(R.layout.listitem_search_point, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemVh holder, int position, SearchPointInfo data) {
            holder.bind(data);
        }
    }
}
