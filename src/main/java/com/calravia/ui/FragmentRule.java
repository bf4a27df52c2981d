/*
 * Shows a drop-down filter panel with three pages (goods category, area within the current city,
 * and sort order with price range) and reports each finished choice as a Rule to the parent
 * fragment through RuleListener. The three title views form one GroupHelper, and the index of the
 * tapped title picks the page in showContent. The category page fetches its data once per view
 * through ApiGetGoodCategory and onApiSucceed; the area page is built from WhxStorage. Each final
 * pick writes into the single mRule and calls notifyRuleChanged, which adds the price range,
 * closes the panel and hands mRule on. The fragment needs arguments from newInstance, a
 * MainActivity host and a parent fragment that implements RuleListener.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.Area;
import com.calravia.data.City;
import com.calravia.data.GoodCategory;
import com.calravia.data.Location;
import com.calravia.data.RuleGoodCategory;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetGoodCategory;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own back handler so Back closes an open panel before anything else handles it, and
 * as the LoadingLayout refresh listener for the category page.
 */
public class FragmentRule extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, MainActivity.BackHandler {

    private static final String EXTRA_GOOD_CATEGORY = "goodCategory";
    private static final String EXTRA_KEYWORD = "keyword";
    /**
     * Tag passed to both requestApi and cancelApi, so starting a new category load first drops any
     * earlier one still running.
     */
    private static final int API_GET_GOOD_CATEGORY = 1;
    private View mRuleContent;
    private TextView mTitleCategory;
    private TextView mTitleCity;
    private TextView mTitleOrder;

    private GroupHelper mTitleGroupHelper;
    private GroupHelper mPriceGroupHelper;
    private GroupHelper mOrderGroupHelper;

    private View mOrderPage;
    private LoadingLayout mCategroyPage;
    private RecyclerView mCityPage;
    private RecyclerView mCategoryView;
    private RecyclerView mSubCategoryView;
    private SubCategoryAdapter mSubCategoryAdapter;
    private CategoryAdapter mCategoryAdapter;
    private boolean mCategoryLoaded;

    private GoodCategory mSelectedCategory;
    private Area mSelectedArea;
    private City mSelectedCity;
    private boolean mCityLoaded;
    private GoodCategory mInitCategory;
    private String mInitKeyword;
    /**
     * Label for the synthetic "all" rows that the adapters and onCreate build; each of those rows
     * carries id -1.
     */
    private static final String KEY_ALL = "全部";
    /**
     * The one Rule edited in place by every picker; notifyRuleChanged passes this same object each
     * time, so a listener that keeps the reference will see later edits unless it copies them with
     * copyOf.
     */
    private Rule mRule = new Rule();

    /**
     * A null category is allowed: onCreate then falls back to an "all" category with id -1, so the
     * rule starts unfiltered by category.
     */
    public static FragmentRule newInstance(GoodCategory category, String keyword) {
        FragmentRule fragment = new FragmentRule();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEYWORD, keyword);
        args.putParcelable(EXTRA_GOOD_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh() {
        loadCategoryInfo();
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;
        if (mRuleContent.getVisibility() == View.VISIBLE) {
            showContent(-1, false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mInitCategory = args.getParcelable(EXTRA_GOOD_CATEGORY);
        mInitKeyword = args.getString(EXTRA_KEYWORD);
        mRule.keyword = mInitKeyword;

        if (mInitCategory == null) {
            mInitCategory = new GoodCategory();
            mInitCategory.id = -1;
            mInitCategory.name = KEY_ALL;
        }

        // The stored location is dereferenced directly, so it must not be null. An empty district
        // means the user is looking at the whole city.
        Location currentLocation = WhxStorage.getInstance().getCurrentLocation();
        mSelectedArea = new Area();
        if (TextUtils.isEmpty(currentLocation.district)) {
            //区域为全部时，id为-1
            mSelectedArea.id = -1;
            mSelectedArea.name = null;
        } else {
            mSelectedArea = new Area();
            mSelectedArea.id = currentLocation.districtId;
            mSelectedArea.name = currentLocation.district;
        }
        mSelectedCity = new City();
        mSelectedCity.name = currentLocation.city;
        mSelectedCity.id = currentLocation.cityId;

        // cityId is fixed from the location here; no picker in this fragment changes it later.
        mRule.cityId = mSelectedCity.id;
        mRule.areaId = mSelectedArea.id;
        mRule.categoryId = mInitCategory.id;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRuleContent = null;
        mTitleCategory = null;
        mTitleCity = null;
        mTitleOrder = null;
        mTitleGroupHelper = null;
        mPriceGroupHelper = null;
        mOrderGroupHelper = null;
        mOrderPage = null;
        mCategroyPage = null;
        mCityPage = null;
        mCategoryView = null;
        mSubCategoryView = null;
        mCategoryAdapter = null;
        mSubCategoryAdapter = null;
        // The next view has new, empty lists, so they load again.
        mCategoryLoaded = false;
        mCityLoaded = false;
        ((MainActivity) getActivity()).removeBackHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapters are created before the views that use them, and a new pair is made for each
        // view, which is why onDestroyView resets the loaded flags.
        View root = inflater.inflate(R.layout.fragment_rule, container, false);
        mCategoryAdapter = new CategoryAdapter();
        mSubCategoryAdapter = new SubCategoryAdapter();


        mRuleContent = root.findViewById(R.id.ruleContent);
        // The panel background takes clicks so that onClick can close the panel when the user taps
        // outside the page content.
        mRuleContent.setOnClickListener(this);
        mOrderPage = mRuleContent.findViewById(R.id.orderPage);
        mCategroyPage = (LoadingLayout) mRuleContent.findViewById(R.id.loadingLayout);
        // Pull-to-refresh is turned off. onRefresh is still registered, so the LoadingLayout can
        // still call back into loadCategoryInfo.
        mCategroyPage.setEnableRefresh(false);
        mCategroyPage.setRefreshListener(this);

        mCityPage = (RecyclerView) mRuleContent.findViewById(R.id.cityRecyclerView);
        mCityPage.setLayoutManager(new LinearLayoutManager(getContext()));



        View category = root.findViewById(R.id.category);
        mTitleCategory = (TextView) category.findViewById(R.id.name);

        mTitleCategory.setText(mInitCategory.name);

        View city = root.findViewById(R.id.location);
        mTitleCity = (TextView) city.findViewById(R.id.name);
        // With area id -1 (the whole city) the title shows the city name; otherwise it shows the
        // district, for example the stored district name when one was set.
        mTitleCity.setText(mSelectedArea.id == -1 ? mSelectedCity.name : mSelectedArea.name);

        View order = root.findViewById(R.id.order);
        mTitleOrder = (TextView) order.findViewById(R.id.name);
        mTitleOrder.setText(R.string.rule_auto);

        // Tapping the title that is already open clears it, which gives selectChanged false and
        // closes the panel. Tapping another title gives true and opens its page.
        mTitleGroupHelper = new GroupHelper(true, new GroupHelper.OnSelectListener() {
            @Override
            public void onSelected(View v, int index, boolean selectChanged) {
                if (!selectChanged) {
                    showContent(-1, false);
                } else {
                    showContent(index, true);
                }
            }
        });

        // The order of these calls fixes the indexes 0 (category), 1 (city) and 2 (order) that the
        // switch in showContent relies on.
        mTitleGroupHelper.addView(category, false);
        mTitleGroupHelper.addView(city, false);
        mTitleGroupHelper.addView(order, false);

        mCategoryView = (RecyclerView) mCategroyPage.findViewById(R.id.recyclerView1);
        mCategoryView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCategoryView.setAdapter(mCategoryAdapter);

        mSubCategoryView = (RecyclerView) mCategroyPage.findViewById(R.id.recyclerView2);
        mSubCategoryView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSubCategoryView.setAdapter(mSubCategoryAdapter);

        // The price group has no listener. Its selection is read only when notifyRuleChanged runs,
        // so picking a price alone sends nothing until an order, area or category is chosen.
        // Tapping the chosen price again clears it, and both bounds then go back to -1.
        mPriceGroupHelper = new GroupHelper(true, null);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice1), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice2), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice3), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice4), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice5), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice6), false);

        // The order group cannot be cleared, and its listener ignores selectChanged, so tapping
        // the current option again still re-sends the rule.
        mOrderGroupHelper = new GroupHelper(false, new GroupHelper.OnSelectListener() {
            @Override
            public void onSelected(View v, int index, boolean selectChanged) {
                TextView tv =(TextView) v;
                mTitleOrder.setText(tv.getText().toString());
                // The view index is used as an enum ordinal, so the four addView calls below must
                // stay in the same order as Rule.Order; for example orderPriceHigh is index 2,
                // which gives Order.priceHigh.
                mRule.order = Rule.Order.values()[index];
                notifyRuleChanged(mRule);
            }
        });
        // orderAuto starts highlighted, but addView fires no listener, so mRule.order stays null
        // until an order option is tapped.
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderAuto), true);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderPriceLow), false);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderPriceHigh), false);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderDiscountLow), false);

        ((MainActivity) getActivity()).addBackHandler(this);

        return root;
    }

    /**
     * Called with -1 and false to close the panel, which also clears the title highlight. With
     * show true, the index picks one of the three pages, and an index outside 0 to 2 shows the
     * panel without changing which page is visible.
     */
    private void showContent(int index, boolean show) {
        if (!show) {
            mRuleContent.setVisibility(View.INVISIBLE);
            mTitleGroupHelper.clearSelection();
        } else {
            mRuleContent.setVisibility(View.VISIBLE);
            switch (index) {
                case 0:
                    mCategroyPage.setVisibility(View.VISIBLE);
                    mCityPage.setVisibility(View.INVISIBLE);
                    mOrderPage.setVisibility(View.INVISIBLE);
                    loadCategoryInfo();
                    break;
                case 1:
                    mCategroyPage.setVisibility(View.INVISIBLE);
                    mCityPage.setVisibility(View.VISIBLE);
                    mOrderPage.setVisibility(View.INVISIBLE);
                    loadCityInfo();
                    break;
                case 2:
                    mCategroyPage.setVisibility(View.INVISIBLE);
                    mCityPage.setVisibility(View.INVISIBLE);
                    mOrderPage.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void loadCategoryInfo() {
        // mCategoryLoaded is set only in onApiSucceed, so after an error the next open of the
        // category page or a refresh tries again.
        if (!mCategoryLoaded) {
            mCategroyPage.updateUiByState(LoadingLayout.DisplayState.loadingView);
            cancelApi(API_GET_GOOD_CATEGORY);
            requestApi(new ApiGetGoodCategory(), API_GET_GOOD_CATEGORY);
        }
    }

    private void loadCityInfo() {
        if (!mCityLoaded) {
            // This is set before building, so the area list is built once per view from storage.
            // The city itself never changes here.
            mCityLoaded = true;
            WhxStorage storage = WhxStorage.getInstance();
            // The city is looked up by id among all stored cities. If none matches, city stays
            // null and the adapter lists only the "all" row.
            List<City> citys = storage.getAllCitys();
            City city = null;
            for (City c : citys) {
                if (c.id == mSelectedCity.id) {
                    city = c;
                    break;
                }
            }
            CityAdapter cityAdapter = new CityAdapter();
            cityAdapter.setData(city);
            mCityPage.setAdapter(cityAdapter);
        }
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo errInfo) {
        super.onApiError(type, api, errInfo);
        mCategroyPage.updateUiByState(LoadingLayout.DisplayState.errorView);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object data) {
        super.onApiSucceed(type, api, data);
        mCategoryLoaded = true;
        mCategroyPage.updateUiByState(LoadingLayout.DisplayState.mainView);
        List<RuleGoodCategory> categories = (List<RuleGoodCategory>) data;
        // CategoryAdapter.setData inserts the "all" entry at index 0 of this same list, so the
        // loop below also sees it; an initial category id of -1 therefore matches that inserted
        // entry.
        mCategoryAdapter.setData(categories);
        boolean findCategory = false;
        for (RuleGoodCategory category : categories) {

            if (category.id == mInitCategory.id) {
                findCategory = true;
                selectSubCategory(category);
                break;
            }
        }
        // When the initial category is not in the result, getData(0) is the inserted "all" entry;
        // it has no subcategories, so the sub list shows only its own "all" row.
        if (!findCategory) {
            selectSubCategory(mCategoryAdapter.getData(0));
        }
    }

    /**
     * Maps the highlighted price choice to bounds, where -1 means no bound, then closes the panel
     * and hands the rule to the parent fragment. A parent that is null or does not implement
     * RuleListener fails at the cast or the call.
     */
    private void notifyRuleChanged(Rule rule) {
        mTitleGroupHelper.clearSelection();
        // get price range
        View priceRange = mPriceGroupHelper.getSelction();
        if(priceRange == null) {
            rule.priceMin = -1;
            rule.priceMax = -1;
        } else {
            switch (mPriceGroupHelper.getSelction().getId()) {
                // Choices map to ranges as follows: choice3, for example, gives 100 to 200, and
                // choice6 gives 500 with priceMax -1, which means no upper limit.
                case R.id.choice1:
                    rule.priceMin = 0;
                    rule.priceMax = 50;
                    break;
                case R.id.choice2:
                    rule.priceMin = 50;
                    rule.priceMax = 100;
                    break;
                case R.id.choice3:
                    rule.priceMin = 100;
                    rule.priceMax = 200;
                    break;
                case R.id.choice4:
                    rule.priceMin = 200;
                    rule.priceMax = 350;
                    break;
                case R.id.choice5:
                    rule.priceMin = 350;
                    rule.priceMax = 500;
                    break;
                case R.id.choice6:
                    rule.priceMin = 500;
                    rule.priceMax = -1;
                    break;

            }
        }

        showContent(-1, false);

        Log.e("", "notifyRuleChanged :" + rule);
        RuleListener listener = (RuleListener) getParentFragment();
        listener.onRuleChanged(rule);
    }

    /**
     * Also records the category in mSubCategoryAdapter.mCategory, which SubCategoryVh reads for
     * categoryId and CategoryVh reads for its highlight.
     */
    private void selectSubCategory(RuleGoodCategory category) {

        // This only shows the category's subcategories. The rule takes the category when one of
        // them is tapped.
        mSubCategoryAdapter.setData(category);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ruleContent:
                showContent(-1, false);
                break;
        }
    }

    /**
     * Keeps at most one view of a group in the selected state, like radio buttons. When
     * canDisselect is true, tapping the selected view clears the group. The listener gets the
     * tapped view, its position in add order and whether the selection moved.
     */
    private static class GroupHelper implements View.OnClickListener {

        private boolean mCanDisselect;
        private OnSelectListener mSelectListener;
        public interface OnSelectListener {
            void onSelected(View v, int index, boolean selectChanged);
        }
        public GroupHelper(boolean canDisselect, OnSelectListener listener) {
            mSelectListener = listener;
            mCanDisselect = canDisselect;
        }

        /**
         * The old selection is unselected first, then the tapped view is toggled or set. For
         * example, with canDisselect false, tapping the current view selects it again and reports
         * selectChanged false.
         */
        public void select(View view) {
            View oldSelection = mSelection;
            if (mSelection != null)
                mSelection.setSelected(false);

            if (mCanDisselect) {
                if(mSelection == view) {
                    mSelection = null;
                    view.setSelected(false);
                } else {
                    mSelection = view;
                    view.setSelected(true);
                }
            } else {
                mSelection = view;
                view.setSelected(true);
            }

            if(mSelectListener != null)
                mSelectListener.onSelected(view, indexOf(view), oldSelection != view);
        }

        /**
         * Compares by identity in add order and returns -1 for a view that was never added.
         */
        private int indexOf(View view) {
            int index = 0;
            for(View v : mAllViews) {
                if(v == view )
                    return index;
                index++;
            }
            return -1;
        }
        private List<View> mAllViews = new ArrayList<>();
        private View mSelection;

        /**
         * Presetting a selection here only records it and fires no listener, so it does not
         * produce a rule change.
         */
        public void addView(View v, boolean selected) {
            mAllViews.add(v);
            v.setSelected(selected);
            if(selected)
                mSelection = v;
            v.setOnClickListener(this);
        }

        /**
         * Clears without calling the listener, so closing the panel this way sends no selection
         * event.
         */
        public void clearSelection() {
            if(mSelection != null)
                mSelection.setSelected(false);
            mSelection = null;
        }

        public View getSelction() {
            return mSelection;
        }

        @Override
        public void onClick(View v) {
            select(v);
        }
    }

    /**
     * Lists the areas of one city with a synthetic "all" row (id -1) first, so the whole city can
     * be chosen again after a district was picked.
     */
    private class CityAdapter extends RecyclerArrayAdapter<Area, CityVh> {

        private Area mAllArea;

        public CityAdapter() {
            mAllArea = new Area();
            mAllArea.id = -1;
            mAllArea.name = KEY_ALL;
        }

        public void setData(City city) {
            List<Area> data = new ArrayList<>();
            data.add(mAllArea);
            if(city != null && city.areas != null)
                data.addAll(city.areas);
            setData(data);
        }

        @Override
        public CityVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new CityVh(inflater.inflate(R.layout.listitem_rule_city, parent, false));
        }

        @Override
        public void onBindViewHolder(CityVh holder, int position, Area data) {
            holder.bind(data);
        }
    }

    private class CityVh extends ModelViewHolder<Area> implements View.OnClickListener {

        private TextView mName;

        public CityVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(Area data) {
            mName.setText(data.name);
            mName.setSelected(mRule.areaId == data.id);
        }

        @Override
        public void onClick(View v) {
            mRule.areaId = data.id;
            mTitleCity.setText(mRule.areaId == -1 ? mSelectedCity.name : data.name);
            mCityPage.getAdapter().notifyDataSetChanged();
            notifyRuleChanged(mRule);
        }
    }


    /**
     * Holds the category whose subcategories are listed, plus a reusable "all" row with id -1 that
     * always comes first.
     */
    private class SubCategoryAdapter extends RecyclerArrayAdapter<RuleGoodCategory.SubGoodCategory, SubCategoryVh> {

        private RuleGoodCategory mCategory;
        private RuleGoodCategory.SubGoodCategory mAllCategory;

        public SubCategoryAdapter() {
            mAllCategory = new RuleGoodCategory.SubGoodCategory();
            mAllCategory.id = -1;
            mAllCategory.name = KEY_ALL;
        }

        public void setData(RuleGoodCategory category) {
            mCategory = category;
            List<RuleGoodCategory.SubGoodCategory> data = new ArrayList<>();
            data.add(mAllCategory);
            if (category != null && category.subGoodCategories != null)
                data.addAll(category.subGoodCategories);

            setData(data);
        }

        @Override
        public SubCategoryVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new SubCategoryVh(inflater.inflate(R.layout.listitem_rule_subcategory, parent, false));
        }

        @Override
        public void onBindViewHolder(SubCategoryVh holder, int position, RuleGoodCategory.SubGoodCategory data) {
            holder.bind(data);
        }
    }

    /**
     * Adds a new "all" entry (id -1) at the front of the caller's list itself, not a copy, before
     * handing it on.
     */
    private class CategoryAdapter extends RecyclerArrayAdapter<RuleGoodCategory, CategoryVh> {
        @Override
        public void setData(List<RuleGoodCategory> data) {
            RuleGoodCategory allGoodCategory = new RuleGoodCategory();
            allGoodCategory.id = -1;
            allGoodCategory.name = KEY_ALL;


            data.add(0, allGoodCategory);
            super.setData(data);
        }

        @Override
        public CategoryVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new CategoryVh(inflater.inflate(R.layout.listitem_rule_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryVh holder, int position, RuleGoodCategory data) {
            holder.bind(data);
        }
    }

    private class SubCategoryVh extends ModelViewHolder<RuleGoodCategory.SubGoodCategory> implements View.OnClickListener {

        private TextView mName;
        private TextView mCount;

        public SubCategoryVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mCount = (TextView) itemView.findViewById(R.id.count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(RuleGoodCategory.SubGoodCategory data) {
            mName.setText(data.name);
            mCount.setText(String.valueOf(data.count));
            mCount.setVisibility(data.id == -1 ? View.INVISIBLE : View.VISIBLE);
            itemView.setSelected(data.id == mRule.subCategoryId);
        }

        @Override
        public void onClick(View v) {

            mRule.subCategoryId = data.id;
            mRule.categoryId = mSubCategoryAdapter.mCategory.id;
            mTitleCategory.setText(data.id == -1 ? mSubCategoryAdapter.mCategory.name : data.name);
            mSubCategoryAdapter.notifyDataSetChanged();
            notifyRuleChanged(mRule);

        }
    }

    private class CategoryVh extends ModelViewHolder<RuleGoodCategory> implements View.OnClickListener {

        private TextView mName;
        private TextView mCount;
        public CategoryVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mCount = (TextView) itemView.findViewById(R.id.count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(RuleGoodCategory data) {
            mName.setText(data.name);
            mCount.setText(String.valueOf(data.count));
            mCount.setVisibility(data.id == -1 ? View.INVISIBLE : View.VISIBLE);
            itemView.setSelected(data.id == mSubCategoryAdapter.mCategory.id);
        }

        @Override
        public void onClick(View v) {
            // Rows rebind on the next layout pass, after the shown category changes below, so the
            // highlight follows the tap.
            mCategoryAdapter.notifyDataSetChanged();
            if (data.id == -1) {
                mRule.categoryId = -1;
                mRule.subCategoryId = -1;
                mTitleCategory.setText(KEY_ALL);
                selectSubCategory(data);
                notifyRuleChanged(mRule);
            } else {
                selectSubCategory(data);
            }
        }
    }

    /**
     * Must be implemented by the parent fragment, which notifyRuleChanged casts to this type.
     */
    public interface RuleListener {
        void onRuleChanged(Rule rule);
    }

    /**
     * A value of -1 in any id or price field means that filter is off; with priceMin set, priceMax
     * -1 means there is no upper bound. The keyword comes from the fragment arguments, and no
     * picker in this fragment changes it.
     */
    public static class Rule {
        public long categoryId = -1;
        public long subCategoryId = -1;
        public long cityId = -1;
        public long areaId = -1;
        public enum Order {
            none,
            priceLow,
            priceHigh,
            discountLow
        }
        public Order order;
        public int priceMax = -1;
        public int priceMin = -1;
        public String keyword;

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "order:%s, categoryId:%d, subCategoryId:%d, cityId:%d, areaId:%d, priceMax:%d, priceMin:%d",
                    order, categoryId, subCategoryId, cityId, areaId, priceMax, priceMin);
        }

        /**
         * Copies every field, keyword included, into this object. A null argument leaves it
         * unchanged.
         */
        public void copyOf(Rule rule) {
            if (rule != null) {
                categoryId = rule.categoryId;
                subCategoryId = rule.subCategoryId;
                cityId = rule.cityId;
                areaId = rule.areaId;
                order = rule.order;
                priceMax = rule.priceMax;
                priceMin = rule.priceMin;
                keyword = rule.keyword;
            }
        }
    }
}
