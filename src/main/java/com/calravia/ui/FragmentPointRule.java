/*
 * Shows a filter bar with a category tab and an order tab above an overlay, and turns the user's
 * choices into a PointRule for the parent fragment. Tapping a tab opens the overlay on either a
 * two-list category page or an order page. Tapping the open tab again, the overlay background, or
 * Back closes it. Each choice writes into the single mRule instance, and notifyRuleChanged adds
 * the chosen price range, closes the overlay and passes that same object to the parent, which must
 * implement RuleListener. The category lists are filled lazily, the first time the category page
 * opens for each view, and the host activity must be a MainActivity.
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

import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.data.Area;
import com.calravia.data.GoodCategory;
import com.calravia.data.Location;
import com.calravia.data.PointCategory;
import com.calravia.data.WhxStorage;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentPointRule extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, MainActivity.BackHandler {


    /**
     * The one rule object that every choice edits and that is passed as is to RuleListener, so a
     * listener that keeps the reference sees later changes; PointRule.copyOf takes a snapshot.
     */
    private PointRule                  mRule                 = new PointRule();
    private RecyclerView               mCategoryView;
    private RecyclerView               mSubCategoryView;
    private View                       mRuleContent;
    private TextView                   mTitleCategory;
    private TextView                   mTitleOrder;
    private GroupHelper                mTitleGroupHelper;
    private GroupHelper                mPriceGroupHelper;
    private GroupHelper                mOrderGroupHelper;
    private View                       mOrderPage;
    private LoadingLayout              mCategroyPage;
    /**
     * True once the category lists have been filled for the current view; onDestroyView resets it.
     */
    private boolean                    mCategoryLoaded      = false;
    private boolean                    mCityLoaded          = false;
    private CategoryAdapter            mCategoryAdapter;
    private SubCategoryAdapter         mSubCategoryAdapter;
    private Area                       mSelectedArea;
    private GoodCategory               mSelectedCategory;
    private List<PointCategory>               mPointCategories;
    private PointCategory                     mInitCategory;
    /**
     * Label of the synthetic entry with id -1 that stands for every category.
     */
    private static final String        KEY_ALL              = "全部";
    private static final String        EXTRA_POINT_CATEGORIES = "goodCategories";
    private static final String        EXTRA_POINT_CATEGORY   = "goodCategory";
    private static final String        EXTRA_KEYWORD        = "keyword";

    private String                     mInitKeyword;

    /**
     * Pull-to-refresh is turned off on the loading layout; if this is called anyway, it only fills
     * the lists when they were not yet filled for this view.
     */
    @Override
    public void onRefresh() {
        loadCategoryInfo();
    }

    /**
     * Takes Back only while the overlay is open, closing it and clearing the tab highlight;
     * otherwise it returns false so the activity handles Back.
     */
    @Override
    public boolean handleBack() {
        boolean handled = false;
        if (mRuleContent.getVisibility() == View.VISIBLE) {
            showContent(-1, false);
            handled = true;
        }

        return handled;
    }

    /**
     * Filter state sent to the parent; -1 marks an id or a price bound left open, and order stays
     * null until an order row is tapped.
     */
    public static class PointRule {
        /**
         * Ordinals match the order rows' positions in mOrderGroupHelper: orderAuto 0 is none,
         * orderPriceLow 1 is priceLow, orderPriceHigh 2 is priceHigh, orderDiscountLow 3 is
         * pointLow.
         */
        public enum Order {none, priceLow, priceHigh, pointLow, pointHigh}

        public long        categoryId    = -1L;
        public long        subCategoryId = -1L;
        public Order       order;
        public int         priceMax      = -1;
        public int         priceMin      = -1;
        public String      keyword;

        @Override
        public String toString() {

            // Used by the log line in notifyRuleChanged; keyword is not printed.
            return String.format(Locale.CHINA, "order:%s, categoryId:%d, subCategoryId:%d, priceMax:%d, priceMin:%d", order, categoryId, subCategoryId, priceMax, priceMin);
        }

        /**
         * Copies all six fields from rule; a null rule leaves this one unchanged.
         */
        public void copyOf(PointRule rule) {
            if (rule != null) {
                this.categoryId = rule.categoryId;
                this.subCategoryId = rule.subCategoryId;
                this.order = rule.order;
                this.priceMax = rule.priceMax;
                this.priceMin = rule.priceMin;
                this.keyword = rule.keyword;
            }
        }
    }

    /**
     * Packs the three inputs into the arguments bundle that onCreate reads back; a null
     * currentCategory is replaced there by an all category.
     */
    public static FragmentPointRule newInstance(ArrayList<PointCategory> categories, PointCategory currentCategory, String keyword) {
        FragmentPointRule fragmentRule = new FragmentPointRule();
        Bundle            args         = new Bundle();
        args.putString(EXTRA_KEYWORD, keyword);
        args.putParcelableArrayList(EXTRA_POINT_CATEGORIES, categories);
        args.putParcelable(EXTRA_POINT_CATEGORY, currentCategory);
        fragmentRule.setArguments(args);
        return fragmentRule;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mInitCategory = args.getParcelable(EXTRA_POINT_CATEGORY);
        mPointCategories = args.getParcelableArrayList(EXTRA_POINT_CATEGORIES);
        mInitKeyword = args.getString(EXTRA_KEYWORD);
        mRule.keyword = mInitKeyword;

        // Without a starting category, a synthetic all category with id -1 is used, so the tab
        // title reads KEY_ALL and the id matches the all row that CategoryAdapter adds.
        if (mInitCategory == null) {
            mInitCategory = new PointCategory();
            mInitCategory.id = -1;
            mInitCategory.name = KEY_ALL;
        }

        // A known district becomes mSelectedArea; an empty district gives id -1 and no name.
        Location location = WhxStorage.getInstance().getCurrentLocation();

        mSelectedArea = new Area();
        if (TextUtils.isEmpty(location.district)) {
            mSelectedArea.id = -1;
            mSelectedArea.name = null;
        } else {
            mSelectedArea = new Area();
            mSelectedArea.id = location.districtId;
            mSelectedArea.name = location.district;

        }
        // The rule starts on the initial category before any list is shown, with subCategoryId
        // still -1.
        mRule.categoryId = mInitCategory.id;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRuleContent = null;
        mTitleCategory = null;
        mTitleOrder = null;
        mTitleGroupHelper = null;
        mPriceGroupHelper = null;
        mOrderGroupHelper = null;
        mOrderPage = null;
        mCategroyPage = null;
        mCategoryView = null;
        mSubCategoryView = null;
        mCategoryAdapter = null;
        mSubCategoryAdapter = null;
        // The next view's adapters start empty, so its category list is filled again.
        mCategoryLoaded = false;

        ((MainActivity) getActivity()).removeBackHandler(this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_point_rule, container, false);
        mCategoryAdapter = new CategoryAdapter();
        mSubCategoryAdapter = new SubCategoryAdapter();
        mRuleContent = root.findViewById(R.id.ruleContent);
        mRuleContent.setOnClickListener(this);
        mOrderPage = mRuleContent.findViewById(R.id.orderPage);

        mCategroyPage = (LoadingLayout) mRuleContent.findViewById(R.id.loadingLayout);
        // Pull-to-refresh is off, but the listener still routes any refresh to loadCategoryInfo.
        mCategroyPage.setEnableRefresh(false);
        mCategroyPage.setRefreshListener(this);

        View category = root.findViewById(R.id.category);
        mTitleCategory = (TextView) category.findViewById(R.id.name);
        mTitleCategory.setText(mInitCategory.name);
        View order = root.findViewById(R.id.order);
        mTitleOrder = (TextView) order.findViewById(R.id.name);
        mTitleOrder.setText(R.string.rule_auto);

        // Tapping a new tab opens the overlay on page 0, category, or page 1, order; tapping the
        // open tab again deselects it, so selectionChanged is false and the overlay closes.
        mTitleGroupHelper = new GroupHelper(true, new GroupHelper.OnSelectListener() {
            @Override
            public void onSelected(View v, int index, boolean selectionChanged) {
                if (!selectionChanged) {
                    showContent(-1, false);
                } else {
                    showContent(index, true);
                }
            }
        });

        // Neither tab starts selected, so the overlay opens only after a tap.
        mTitleGroupHelper.addView(category, false);
        mTitleGroupHelper.addView(order, false);

        mCategoryView = (RecyclerView) mCategroyPage.findViewById(R.id.recyclerView1);
        mCategoryView.setLayoutManager(new LinearLayoutManager(getContext()));
        mCategoryView.setAdapter(mCategoryAdapter);

        mSubCategoryView = (RecyclerView) mCategroyPage.findViewById(R.id.recyclerView2);
        mSubCategoryView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSubCategoryView.setAdapter(mSubCategoryAdapter);

        // Price rows can be toggled off and have no listener; the chosen row is only read by
        // notifyRuleChanged, so a price change takes effect at the next order, all-category or
        // subcategory choice.
        mPriceGroupHelper = new GroupHelper(true, null);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice1), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice2), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice3), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice4), false);
        mPriceGroupHelper.addView(mOrderPage.findViewById(R.id.choice5), false);

        // Order rows cannot be deselected and this listener runs on every tap, even of the current
        // row, so tapping it again sends the rule again; the row's index becomes the Order
        // ordinal.
        mOrderGroupHelper = new GroupHelper(false, new GroupHelper.OnSelectListener() {
            @Override
            public void onSelected(View v, int index, boolean selectionChanged) {
                TextView textView = (TextView) v;
                mTitleOrder.setText(textView.getText().toString());
                mRule.order = PointRule.Order.values()[index];

                notifyRuleChanged(mRule);
            }
        });

        // orderAuto starts selected without firing the listener, so mRule.order stays null until
        // the first order tap.
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderAuto), true);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderPriceLow), false);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderPriceHigh), false);
        mOrderGroupHelper.addView(mOrderPage.findViewById(R.id.orderDiscountLow), false);

        ((MainActivity) getActivity()).addBackHandler(this);
        return root;
    }

    /**
     * With show false the index is ignored: the overlay hides and the tab highlight clears without
     * calling the tab listener. With show true, index 0 shows the category page and fills it on
     * first use, 1 shows the order page, and any other index leaves both pages as they were.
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
                    mOrderPage.setVisibility(View.INVISIBLE);
                    loadCategoryInfo();
                    break;
                case 1:
                    mCategroyPage.setVisibility(View.INVISIBLE);
                    mOrderPage.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }

    /**
     * Fills the category list and shows the initial category's subcategories.
     * CategoryAdapter.setData puts the all entry with id -1 first, so an initial id of -1 matches
     * it at index 0; the fallback to index 0 covers an initial id that is not in the list.
     */
    private void loadCategoryInfo() {
        if (!mCategoryLoaded) {
            // The flag is set before loading, so every later call for this view, including
            // onRefresh, does nothing.
            mCategoryLoaded = true;
            // Goes straight to the main view of the loading layout, because the categories come
            // from the arguments and need no fetch.
            mCategroyPage.updateUiByState(LoadingLayout.DisplayState.mainView);
            mCategoryAdapter.setData(mPointCategories);

            boolean findCategory = false;
            for (PointCategory c : mPointCategories) {
                if (c.id == mInitCategory.id) {
                    findCategory = true;
                    selectSubCategory(c);
                    break;
                }
            }
            if (!findCategory) {
                selectSubCategory(mCategoryAdapter.getData(0));
            }

        }

    }


    /**
     * Completes rule with the price range of the chosen price row, closes the overlay and passes
     * rule to the parent fragment, which must implement RuleListener.
     */
    private void notifyRuleChanged(PointRule rule) {
        mTitleGroupHelper.clearSelection();
        View priceRange = mPriceGroupHelper.getSelction();
        if (priceRange == null) {
            rule.priceMin = -1;
            rule.priceMax = -1;
        } else {
            // Each row gives a min and max, with -1 for an open end: choice2 gives 1000 to 2000,
            // and choice5 gives 8000 with no upper bound.
            switch (mPriceGroupHelper.getSelction().getId()) {
                case R.id.choice1:
                    rule.priceMin = 0;
                    rule.priceMax = 1000;
                    break;
                case R.id.choice2:
                    rule.priceMin = 1000;
                    rule.priceMax = 2000;
                    break;
                case R.id.choice3:
                    rule.priceMin = 2000;
                    rule.priceMax = 4000;
                    break;
                case R.id.choice4:
                    rule.priceMin = 4000;
                    rule.priceMax = 8000;
                    break;
                case R.id.choice5:
                    rule.priceMin = 8000;
                    rule.priceMax = -1;
                    break;
            }
        }

        showContent(-1, false);

        Log.e("", "notifyRuleChanged :" + rule);

        RuleListener ruleListener = (RuleListener) getParentFragment();
        ruleListener.onRuleChanged(rule);
    }

    /**
     * This only changes the category, with all its subcategories, and fills the sub list. The rule
     * is sent once a subcategory row is tapped.
     */
    private void selectSubCategory(PointCategory category) {
        mRule.categoryId = category.id;
        // The old category's subcategory does not belong to this one.
        mRule.subCategoryId = -1;
        mSubCategoryAdapter.setData(category);
    }

    /**
     * Only clicks on the overlay view itself arrive here, and they close it just as Back does.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ruleContent:
                showContent(-1, false);
                break;
        }
    }

    /**
     * Implemented by the parent fragment, which receives the shared mRule after each applied
     * choice.
     */
    public interface RuleListener {
        void onRuleChanged(PointRule rule);
    }


    /**
     * Single-choice helper over a set of views, using each view's selected state as the highlight.
     * With canDisselect, tapping the selected view clears the choice; without it, that view stays
     * selected.
     */
    private static class GroupHelper implements View.OnClickListener {
        private List<View> mAllViews = new ArrayList<>();
        private View       mSelection;
        private OnSelectListener mSelectListener;
        private boolean mCanDisselect;

        public GroupHelper(boolean canDisselect, OnSelectListener listener) {
            mSelectListener = listener;

            this.mCanDisselect = canDisselect;
        }

        /**
         * Unselects the previous view and then applies the new choice. The listener gets the
         * view's index in adding order and whether it differs from the previous selection; in a
         * deselectable group, tapping the selected view leaves no selection and passes
         * selectionChanged false.
         */
        public void select(View view) {

            boolean changed = true;
            View oldSelection = mSelection;
            if (mSelection != null) {
                mSelection.setSelected(false);
            }

            if (mCanDisselect) {
                if (mSelection == view) {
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

            if (mSelectListener != null) {
                mSelectListener.onSelected(view, indexOf(view), oldSelection != view);
            }
        }

        /**
         * Position in adding order, matched by identity, or -1 for a view that was never added.
         */
        private int indexOf(View view) {
            int i = 0;
            for (View v : mAllViews) {
                if (v == view) {
                    return i;
                }
                i++;
            }
            return -1;

        }

        /**
         * Marking a view selected here sets the starting choice without calling the listener;
         * views must be added in the order whose indexes the listener expects.
         */
        public void addView(View v, boolean selected) {
            mAllViews.add(v);
            v.setSelected(selected);
            if (selected) {
                mSelection = v;
            }
            v.setOnClickListener(this);
        }

        /**
         * Clears the choice without calling the listener.
         */
        public void clearSelection() {
            if (mSelection != null) {
                mSelection.setSelected(false);
            }
            mSelection = null;
        }

        public View getSelction() {
            return mSelection;
        }


        @Override
        public void onClick(View v) {
            select(v);
        }

        public interface OnSelectListener {
            void onSelected(View v, int index, boolean selectionChanged);
        }
    }

    private class CategoryVh extends ModelViewHolder<PointCategory> implements View.OnClickListener {

        private TextView mName;
        private TextView mCount;

        public CategoryVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mCount = (TextView) itemView.findViewById(R.id.count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(PointCategory data) {
            mName.setText(data.name);
            mCount.setText(String.valueOf(data.count));
            // The all row, id -1, hides its count, and the row whose id equals mRule.categoryId is
            // highlighted.
            mCount.setVisibility(data.id == -1 ? View.INVISIBLE : View.VISIBLE);
            itemView.setSelected(data.id == mRule.categoryId);
        }

        @Override
        public void onClick(View v) {
            // The rows are rebound on the next layout pass, after mRule is updated below, so the
            // highlight follows the new category.
            mCategoryAdapter.notifyDataSetChanged();
            // The all row has no subcategories, so the rule is sent at once with both ids -1; any
            // other row only fills the sub list, leaving the tab title and the parent unchanged
            // until a sub row is tapped.
            if (data.id == -1) {
                mRule.categoryId = -1;
                mRule.subCategoryId = -1;
                mTitleCategory.setText("全部");
                notifyRuleChanged(mRule);
            } else {
                selectSubCategory(data);
            }

        }
    }

    private class CategoryAdapter extends RecyclerArrayAdapter<PointCategory, CategoryVh> {
        @Override
        public void setData(List<PointCategory> data) {
            PointCategory allGoodCategory = new PointCategory();
            allGoodCategory.id = -1;
            allGoodCategory.name = "全部";
            // This inserts the "all" entry into the caller's list itself, so mPointCategories
            // gains it at index 0. A list that already starts with it, from an earlier view, is
            // not given a second one.
            if (data.isEmpty() || data.get(0).id != -1) {
                data.add(0, allGoodCategory);
            }
            super.setData(data);
        }

        @Override
        public CategoryVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new CategoryVh(inflater.inflate(R.layout.listitem_rule_category, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryVh holder, int position, PointCategory data) {
            holder.bind(data);
        }


    }

    private class SubCategoryVh extends ModelViewHolder<PointCategory.SubPointCategory> implements View.OnClickListener {
        private TextView mName;
        private TextView mCount;

        public SubCategoryVh(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.name);
            mCount = (TextView) itemView.findViewById(R.id.count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(PointCategory.SubPointCategory data) {
            mName.setText(data.name);
            mCount.setText(String.valueOf(data.count));
            mCount.setVisibility(data.id == -1 ? View.INVISIBLE : View.VISIBLE);
            // The highlight follows mRule.subCategoryId, which selectSubCategory resets to -1, so
            // the all sub row is highlighted right after a category is picked.
            itemView.setSelected(data.id == mRule.subCategoryId);
        }

        @Override
        public void onClick(View v) {
            mRule.subCategoryId = data.id;
            // The category id is taken from the category whose subcategories this list shows, so
            // the pair sent always belongs together.
            mRule.categoryId = mSubCategoryAdapter.mCategory.id;

            // The all sub row titles the tab with its category's name, while any other row shows
            // its own name, so picking the all row under a category gives that category's name.
            mTitleCategory.setText(data.id == -1 ? mSubCategoryAdapter.mCategory.name : data.name);
            mSubCategoryAdapter.notifyDataSetChanged();
            notifyRuleChanged(mRule);
        }

    }

    private class SubCategoryAdapter extends RecyclerArrayAdapter<PointCategory.SubPointCategory, SubCategoryVh> {
        private PointCategory              mCategory;
        /**
         * One shared all row with id -1 is put first in every list this adapter shows.
         */
        private PointCategory.SubPointCategory mAllCategory = new PointCategory.SubPointCategory();

        public SubCategoryAdapter() {
            mAllCategory.id = -1;
            mAllCategory.name = "全部";
        }

        /**
         * A null category, or one with no subcategories, gives a list holding only the all row.
         * The list is built anew on each call, so the category's own subcategory list is not
         * changed.
         */
        public void setData(PointCategory category) {
            mCategory = category;
            List<PointCategory.SubPointCategory> data = new ArrayList<>();
            data.add(mAllCategory);
            if (category != null && category.subPointCategories != null) {
                data.addAll(category.subPointCategories);
            }

            setData(data);
        }


        @Override
        public SubCategoryVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new SubCategoryVh(inflater.inflate(R.layout.listitem_rule_subcategory, parent, false));
        }

        @Override
        public void onBindViewHolder(SubCategoryVh holder, int position, PointCategory.SubPointCategory data) {
            holder.bind(data);
        }
    }
}
