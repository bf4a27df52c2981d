/*
 * Builds a search screen with a text box, up to eight hot words loaded through an API, and a list
 * of past searches kept in WhxStorage. Text searched from the box, by the keyboard search action
 * or the search button, is moved to the front of the stored history and then opened, while tapping
 * a hot word or a history entry opens it without touching history. Opening replaces the main
 * content with FragmentGoodList, or with FragmentPointList when point categories came in through
 * newInstance, and adds the transaction to the back stack. The views and adapter are set in
 * onCreateView and dropped in onDestroyView.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ashy.earl.api.ApiBase;
import ashy.earl.ui.BaseFragment;
import ashy.earl.util.UiUtils;

import com.huijifen.android.R;
import com.calravia.data.Hotword;
import com.calravia.data.PointCategory;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetHotWords;
import com.calravia.util.ModelViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeSearch extends BaseFragment implements View.OnClickListener{
    /**
     * Argument key for the category list; whether that list is present decides the hint and which
     * list fragment a search opens.
     */
    private static final String EXTRA_POINT_CATEGORIES = "pointCategories";
    /**
     * Request id shared by cancelApi and requestApiMaybeOldData for the hot-word call.
     */
    private static final int API_GET_HOT_WORD = 1;
    /**
     * Stays null when there are no arguments or the stored list was null, which selects the goods
     * search.
     */
    private List<PointCategory> mPointCategories;

    /**
     * Passing null gives a fragment that searches goods rather than points, since onCreate then
     * reads back null.
     */
    public static FragmentHomeSearch newInstance(ArrayList<PointCategory> pointCategories) {
        FragmentHomeSearch fragment = new FragmentHomeSearch();
        Bundle args = new Bundle();
        args.putParcelableArrayList(EXTRA_POINT_CATEGORIES, pointCategories);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the hot-word rows and the history list; null between onDestroyView and the next
     * onCreateView.
     */
    private LinearLayout mContent;
    private EditText mEditText;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mPointCategories = args.getParcelableArrayList(EXTRA_POINT_CATEGORIES);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home_search, container, false);
        mContent = root.findViewById(R.id.content);
        mEditText = root.findViewById(R.id.searchText);
        // Only the search action with non-empty text is consumed; returning false for anything
        // else leaves the default handling in place.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = v.getText().toString();
                    if (!text.isEmpty()) {
                        selectNewHotword(text);
                        handled = true;
                    }
                }
                return handled;
            }
        });
        mEditText.setHint(mPointCategories == null ? R.string.home_search_hint :
                R.string.home_point_search_hint);
        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.search).setOnClickListener(this);
        // Hot words and history are loaded after the lookups above, because both fill views found
        // under mContent.
        UiUtils.showInputMethod(mEditText);
        loadHotword();
        showHistory();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here and set again by onCreateView when the view is rebuilt, such as on return
        // from the back stack.
        mEditText = null;
        mContent = null;
        mAdapter = null;
    }

    private void loadHotword() {
        // Any request still pending under the same id is cancelled before a new one is started.
        cancelApi(API_GET_HOT_WORD);
        requestApiMaybeOldData(new ApiGetHotWords(), API_GET_HOT_WORD);
    }

    @Override
    public void onStop() {
        super.onStop();
        UiUtils.hideInputMethod(mEditText);
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object result) {
        showHotwords((List<Hotword>) result);
    }

    @Override
    public void onClick(View v) {
        // Any view other than back or search that reaches here is one of the hot-word TextViews
        // given this listener in showHotwords, so its text is opened as is; the search button goes
        // through selectNewHotword, which ignores empty text.
        switch (v.getId()) {
            case R.id.back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.search:
                selectNewHotword(mEditText.getText().toString());
                break;
            default:
                TextView textView = (TextView) v;
                String hot = textView.getText().toString();
                selectHotword(hot);
        }
    }

    /**
     * Keeps each word once, at the front: with history [b, a], searching a gives [a, b] and
     * searching c gives [c, b, a]. A null history from storage starts a new list, and the list is
     * saved before the result screen opens.
     */
    private void selectNewHotword(String hot) {
        if (!TextUtils.isEmpty(hot)) {
            List<String> history = WhxStorage.getInstance().getSearchHistory();
            if (history == null) {
                history = new ArrayList<>();
            }
            if (history.contains(hot)) {
                history.remove(hot);
                history.add(0, hot);
            } else {
                history.add(0, hot);
            }
            WhxStorage.getInstance().setSearchHistory(history);
            selectHotword(hot);
        }
    }

    /**
     * Adding to the back stack lets back return to this search screen, whose view is then rebuilt
     * with fresh history.
     */
    private void selectHotword(String hotword) {
        if (mPointCategories == null) {
            final String tag = FragmentGoodList.class.getName();
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentMainContent, FragmentGoodList.newInstance(hotword), tag)
                    .addToBackStack(tag)
                    .commit();
        } else {
            final String tag = FragmentPointList.class.getName();
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentMainContent, FragmentPointList.newInstance(
                            mPointCategories, null, hotword), tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    private void showHotwords(List<Hotword> hotwords) {
        // A null or empty result leaves every hot-word view as the layout has it.
        if (hotwords != null && !hotwords.isEmpty()) {
            // Only eight item views exist, so a longer list is cut to its first eight.
            if (hotwords.size() > 8) {
                final List<Hotword> temp = new ArrayList<>(8);
                int i = 0;
                for (Hotword hotword : hotwords) {
                    if (i >= 8) {
                        break;
                    }
                    temp.add(hotword);
                    i++;
                }
                hotwords = temp;
            }
            final int itemCount = hotwords.size();
            // Rows are derived from the item count, e.g. 8 words give (8 + 2) / 3 = 3 rows and 3
            // words give 5 / 3 = 1 row.
            final int lineCount = (itemCount + 2) / 3;
            // The grid is three rows of three slots, with item views for eight. A zero id marks a
            // row or slot that has no split view, which is the first row and the first slot of
            // each row.
            final int[] lineIds = { R.id.hot1Layout, R.id.hot2Layout, R.id.hot3Layout };
            final int[] hSplitLineIds = { 0, R.id.split1, R.id.split2 };
            final int[] itemIds = { R.id.hot1, R.id.hot2, R.id.hot3, R.id.hot4, R.id.hot5,
                    R.id.hot6, R.id.hot7, R.id.hot8 };
            final int[] vSplitLineIds = { 0, R.id.splitV1, R.id.splitV2, 0, R.id.splitV4,
                    R.id.splitV5, 0, R.id.splitV7, R.id.splitV8 };
            // With 5 words, 2 rows are shown with split1, and items 0 to 4 show splitV1, splitV2
            // and splitV4, since slot 3 has id zero. Views are only made visible here, never
            // hidden.
            for (int i = 0; i < lineCount; i++) {
                mContent.findViewById(lineIds[i]).setVisibility(View.VISIBLE);
                final int splitId = hSplitLineIds[i];
                if (splitId != 0) {
                    mContent.findViewById(splitId).setVisibility(View.VISIBLE);
                }
            }
            for (int i = 0; i < itemCount; i++) {
                final Hotword hotword = hotwords.get(i);
                final TextView v = mContent.findViewById(itemIds[i]);
                v.setVisibility(View.VISIBLE);
                v.setText(hotword.title);
                v.setOnClickListener(this);
                final int splitId = vSplitLineIds[i];
                if (splitId != 0) {
                    mContent.findViewById(splitId).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private List<String> mHistoryData;
    private MyAdapter mAdapter;
    /**
     * When storage has no history, no adapter is set, mAdapter stays null and the list shows
     * nothing.
     */
    private void showHistory() {
        // History is read from storage each time the view is made, so a search or a clear made
        // since (back from a list) shows.
        mHistoryData = WhxStorage.getInstance().getSearchHistory();
        if (mHistoryData != null) {
            mAdapter = new MyAdapter();
            mAdapter.setData(mHistoryData);
            final RecyclerView recyclerView = mContent.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Lists each stored search and appends one footer row that clears history. An empty list shows
     * no rows at all, not even the footer; with 3 entries the count is 4 and position 3 is the
     * footer.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        /**
         * setData copies into this list, so clearing it leaves the caller's list untouched.
         */
        private List<String> mData = new ArrayList<>();
        private LayoutInflater mInflater;

        public void setData(List<String> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return position == mData.size() ? TYPE_FOOTER : TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Created once from the first parent's context and reused for later rows.
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }

            return viewType == TYPE_ITEM ?
                    new ItemVh(mInflater.inflate(R.layout.listitem_home_search, parent, false)) :
                    new FooterVh(mInflater.inflate(R.layout.listitem_home_search_clear,
                            parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer position has no entry to bind.
            if (position != mData.size()) {
                final ItemVh itemVh = (ItemVh) holder;
                itemVh.bind(mData.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mData.isEmpty() ? 0 : mData.size() + 1;
        }
    }

    /**
     * Tapping an entry opens it without moving it in the stored history.
     */
    private class ItemVh extends ModelViewHolder<String> implements View.OnClickListener {
        private TextView mName;

        public ItemVh(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind(String data) {
            mName.setText(data);
        }

        @Override
        public void onClick(View v) {
            selectHotword(mName.getText().toString());
        }
    }

    private class FooterVh extends RecyclerView.ViewHolder implements View.OnClickListener {

        public FooterVh(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clears both the shown rows and the stored history; with no data getItemCount returns
            // 0, so the footer goes as well.
            mAdapter.setData(null);
            WhxStorage.getInstance().setSearchHistory(null);
        }
    }
}
