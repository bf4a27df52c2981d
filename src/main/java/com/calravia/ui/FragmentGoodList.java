/*
 * Lists goods for one search, either a category or a keyword given through the two factories, in
 * pages fetched with ApiSearchGoods. The filter in mRule starts from the arguments and the stored
 * location. A child FragmentRule panel reports new filters through onRuleChanged, which restarts
 * the list at page one. The first page and each later page use separate request types, so
 * onApiSucceed and onApiError can tell a fresh list from an appended one. mCurrentPage and
 * mGoodInfos are shared by every request path and are reset together whenever the list restarts.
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
import com.calravia.data.GoodCategory;
import com.calravia.data.SearchGoodInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiSearchGoods;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;
import com.calravia.util.UiUtils;

import java.util.List;

public class FragmentGoodList extends LoadingFragment implements View.OnClickListener, FragmentRule.RuleListener {
    /**
     * Argument keys. Each factory sets only one of them, so the other reads back null in onCreate.
     */
    private static final String EXTRA_SEARCH_CATEGORY = "searchCategory";
    private static final String EXTRA_SEARCH_KEYWORD = "searchKeyword";
    /**
     * Request type ids passed to requestApi and cancelApi and handed back to the callbacks.
     * Keeping them distinct lets each kind of request be cancelled on its own.
     */
    private static final int API_SEARCH_GOODS = 1;
    private static final int API_LOAD_MORE_SEARCH_GOODS = 2;
    private List<SearchGoodInfo> mGoodInfos;
    private GoodCategory mSearchCategory;
    private String mSearchKeyword;
    private GoodAdapter mAdapter;
    /**
     * Filter sent with every request. onRuleChanged overwrites it in place through copyOf rather
     * than replacing the object.
     */
    private FragmentRule.Rule mRule = new FragmentRule.Rule();
    /**
     * Number of pages loaded so far, starting at 1. It only grows when a load-more reply succeeds,
     * so the next page asked for is mCurrentPage + 1.
     */
    private int mCurrentPage = 1;

    /**
     * Builds a list for a category. Its id becomes the initial categoryId in onCreate, and its
     * name becomes the title.
     */
    public static FragmentGoodList newInstance(GoodCategory category) {
        FragmentGoodList fragmentGoodList = new FragmentGoodList();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_SEARCH_CATEGORY, category);
        fragmentGoodList.setArguments(args);
        return fragmentGoodList;
    }

    /**
     * Builds a list for a keyword, which becomes both the rule's keyword and the title.
     */
    public static FragmentGoodList newInstance(String keyword) {
        FragmentGoodList fragmentGoodList = new FragmentGoodList();
        Bundle args = new Bundle();
        args.putString(EXTRA_SEARCH_KEYWORD, keyword);
        fragmentGoodList.setArguments(args);
        return fragmentGoodList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchCategory = getArguments().getParcelable(EXTRA_SEARCH_CATEGORY);
        mSearchKeyword = getArguments().getString(EXTRA_SEARCH_KEYWORD);
        mRule.keyword = mSearchKeyword;
        // The city and district are taken once, at creation, as the filter panel starts from them
        // (districtId is -1 for the whole city).
        mRule.cityId = WhxStorage.getInstance().getCurrentLocation().cityId;
        mRule.areaId = WhxStorage.getInstance().getCurrentLocation().districtId;
        // Only a category search sets categoryId; a keyword search leaves the rule's default
        // value.
        if (mSearchCategory != null)
            mRule.categoryId = mSearchCategory.id;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_good_list, container, false);
        TextView title = (TextView) root.findViewById(R.id.title);
        // A non-empty keyword wins for the title. Otherwise the category name is shown, which
        // relies on the category factory having been used.
        title.setText(TextUtils.isEmpty(mSearchKeyword) ? mSearchCategory.name : mSearchKeyword);
        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.search).setOnClickListener(this);

        // The filter panel is a child fragment in R.id.content, tagged with its class name. It
        // replaces the one the child manager kept from an earlier view (back from a detail).
        FragmentRule fragmentRule = FragmentRule.newInstance(mSearchCategory, mSearchKeyword);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.content, fragmentRule, FragmentRule.class.getName())
                .commit();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first request once the view is built; its reply is handed to mAdapter in
        // onApiSucceed.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back pops the activity's fragment back stack, not the child stack that holds the
                // filter panel.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.search:
                UiUtils.showSubFragment(this, new FragmentHomeSearch());
                break;
        }
    }

    @Override
    public void onRuleChanged(FragmentRule.Rule rule) {
        // A new filter restarts from page one and drops the held list. Both request types are
        // cancelled, so a late reply for the old filter cannot be shown or appended to the new
        // results.
        mCurrentPage = 1;
        mRule.copyOf(rule);
        mGoodInfos = null;
        cancelApi(API_SEARCH_GOODS);
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        notifyLoading();
        requestApi(new ApiSearchGoods(mRule, mCurrentPage), API_SEARCH_GOODS);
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
        // Requests the page number currently held, not page 1. It cancels only the first-page
        // type, so a load-more already in flight keeps running.
        requestApiMaybeOldData(new ApiSearchGoods(mRule, mCurrentPage), API_SEARCH_GOODS);
    }

    @Override
    public void onRefresh() {
        // Same reset as a filter change, except that the current rule is kept and notifyLoading is
        // not called.
        mCurrentPage = 1;
        mGoodInfos = null;
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        cancelApi(API_SEARCH_GOODS);
        requestApi(new ApiSearchGoods(mRule, mCurrentPage), API_SEARCH_GOODS);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        // A failure reports zero items and no more pages for whichever type failed. mCurrentPage
        // is left as it is, so a retried load-more asks for the same page again.
        if (type == API_SEARCH_GOODS)
            notifyLoadFinish(false, 0, false);
        else if (type == API_LOAD_MORE_SEARCH_GOODS)
            notifyLoadmoreFinish(false, 0, false);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        // Both request types return the same SearchResult, so one cast serves both branches.
        ApiSearchGoods.SearchResult searchResult = (ApiSearchGoods.SearchResult) result;
        if (type == API_SEARCH_GOODS) {
            int size = (searchResult.goodInfos == null) ? 0 : searchResult.goodInfos.size();
            // The first page replaces the held list and the adapter contents outright.
            mGoodInfos = searchResult.goodInfos;
            mAdapter.setData(searchResult.goodInfos);
            // Full pages mean more may follow. With pageSize 20, a reply of 20 items keeps
            // load-more on and 13 items ends it. A recreated view gets the held list of every page
            // loaded so far (mCurrentPage pages). A null list counts as 0 items.
            notifyLoadFinish(true, size, searchResult.pageSize * mCurrentPage == size);
        } else if (type == API_LOAD_MORE_SEARCH_GOODS) {
            // The page counter advances only here, on success. After page 1, loadMore asked for
            // page 2; this reply makes mCurrentPage 2, so the next request is for page 3.
            mCurrentPage++;
            int size = (searchResult.goodInfos == null) ? 0 : searchResult.goodInfos.size();
            if (searchResult.goodInfos != null)
                mGoodInfos.addAll(searchResult.goodInfos);
            mAdapter.addData(searchResult.goodInfos);
            // Unlike the first-page check, this compares against a single page. With pageSize 20,
            // a reply of 20 keeps load-more on, and a reply of 7 ends it.
            notifyLoadmoreFinish(true, size, searchResult.pageSize == size);
        }
    }

    @Override
    protected void loadMore(int start) {
        cancelApi(API_LOAD_MORE_SEARCH_GOODS);
        requestApi(new ApiSearchGoods(mRule, mCurrentPage + 1), API_LOAD_MORE_SEARCH_GOODS);
    }

    /**
     * Adapter whose rows are ItemVh holders inflated from listitem_search_good. Binding is handed
     * to the holder's bind.
     */
    private class GoodAdapter extends RecyclerArrayAdapter<SearchGoodInfo, ItemVh> {
        @Override
        public ItemVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new ItemVh(inflater.inflate(R.layout.listitem_search_good, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemVh holder, int position, SearchGoodInfo data) {
            holder.bind(data);
        }
    }

    private class ItemVh extends ModelViewHolder<SearchGoodInfo> implements View.OnClickListener {
        private NetworkImageView mImage;
        private TextView mName;
        private TextView mDescription;
        private TextView mPrice;
        private TextView mOldPrice;

        public ItemVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mPrice = (TextView) itemView.findViewById(R.id.price);
            mOldPrice = (TextView) itemView.findViewById(R.id.oldPrice);
            // Every row view, not just a button, opens the good's detail page.
            mImage = (NetworkImageView) itemView.findViewById(R.id.image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(SearchGoodInfo data) {
            mImage.setImageUri(data.image);
            mName.setText(data.name);
            mDescription.setText(data.description);
            mOldPrice.setText(getString(R.string.search_price_yuan, data.marketPrice));
            mPrice.setText(String.valueOf(data.price));
        }

        @Override
        public void onClick(View v) {
            // Opens the detail page for the id in the holder's data field, inherited from
            // ModelViewHolder, as a sub-fragment of this list.
            UiUtils.showSubFragment(FragmentGoodList.this, FragmentGoodDetail.newInstance(data.id));
        }
    }
}
