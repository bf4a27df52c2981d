/*
 * Pages through the stored user's point exchanges, either the unhandled or the handled ones,
 * chosen by a flag passed in newInstance's arguments. loadData shows the loading state and asks
 * for page 1, while loadMore asks for the page held in mPage. onApiSucceed advances mPage and,
 * depending on the request tag, either replaces or appends adapter rows. Rows alternate between
 * yellow and red by position, and their state label follows the same flag.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ashy.earl.api.ApiBase;

import com.huijifen.android.R;
import com.calravia.data.ExchangeInfo;
import com.calravia.data.WhxStorage;
import com.calravia.net.ApiGetPointExchanges;
import com.calravia.util.ModelViewHolder;
import com.calravia.util.RecyclerArrayAdapter;

import java.util.List;

public class FragmentPointExchangeList extends LoadingFragment {

    private int mPage;
    private long mUserId;

    private static final int API_GET_EXCHANGE = 0x00000001;
    private static final int API_LOAD_MORE = 0x00000001 << 1;
    private static final int LOAD_SIZE = 20;

    private MyAdapter mAdapter;

    /**
     * onCreate reads this key through getArguments, so the fragment needs its arguments set, as
     * newInstance does.
     */
    private static final String KEY_FOR_UNHANDLED = "FOR_UNHANDLED";
    private boolean mForUnhandled;

    public static FragmentPointExchangeList newInstance(boolean forUnhandled) {
        final Bundle args = new Bundle();
        args.putBoolean(KEY_FOR_UNHANDLED, forUnhandled);

        final FragmentPointExchangeList result = new FragmentPointExchangeList();
        result.setArguments(args);

        return result;
    }

    public FragmentPointExchangeList() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing key reads as false, which shows the handled state label on every row.
        mForUnhandled = getArguments().getBoolean(KEY_FOR_UNHANDLED);
        mAdapter = new MyAdapter();
        // Like FragmentObtainPoints, this reads userId once and expects stored user info to be
        // present.
        mUserId = WhxStorage.getInstance().getUserInfo().userId;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exchange, container, false);
    }

    @Override
    protected void configRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        setupLoadmore();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    protected void loadData() {
        notifyLoading();
        mPage = 1;
        // The API receives the negated flag, so the unhandled list passes false. The first page
        // goes through requestApiMaybeOldData, while later pages use requestApi.
        requestApiMaybeOldData(new ApiGetPointExchanges(mPage, LOAD_SIZE, mUserId, !mForUnhandled), API_GET_EXCHANGE);
    }

    @Override
    protected void loadMore(int start) {
        // mPage was already advanced by the previous success, so this fetches the next page; a
        // failed attempt leaves it unchanged and retries the same page.
        requestApi(new ApiGetPointExchanges(mPage, LOAD_SIZE, mUserId, !mForUnhandled), API_LOAD_MORE);
    }

    @Override
    public void onApiError(int type, ApiBase<?> api, ApiBase.ErrorInfo error) {
        super.onApiError(type, api, error);

        if (type == API_GET_EXCHANGE) {
            notifyLoadFinish(false, 0, false);
        } else if (type == API_LOAD_MORE) {
            notifyLoadmoreFinish(false, 0, false);
        }
    }

    @Override
    public void onApiSucceed(int type, ApiBase<?> api, Object rst) {
        super.onApiSucceed(type, api, rst);

        ApiGetPointExchanges.Result result = (ApiGetPointExchanges.Result) rst;
        // Incremented for either request type: after page 1 arrives, mPage is 2 for the next
        // loadMore.
        mPage++;
        // A null result or null list gives a size of 0 and reports no more pages; 20 items report
        // more, and fewer do not.
        int size = result != null && result.exchangeInfos != null ? result.exchangeInfos.size() : 0;

        // Unlike FragmentObtainPoints, a null result still reaches the adapter here, as null
        // infos.
        List<ExchangeInfo> infos = result != null ? result.exchangeInfos : null;

        if (type == API_GET_EXCHANGE) {
            notifyLoadFinish(true, size, size >= LOAD_SIZE);
            mAdapter.setData(infos);
        } else if (type == API_LOAD_MORE) {
            notifyLoadmoreFinish(true, size, size >= LOAD_SIZE);
            mAdapter.addData(infos);
        }
    }

    private class MyAdapter extends RecyclerArrayAdapter<ExchangeInfo, ItemVh> {

        @Override
        public ItemVh onCreateViewHolder(ViewGroup parent, int viewType, LayoutInflater inflater) {
            return new ItemVh(inflater.inflate(R.layout.listitem_exchange, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemVh holder, int position, ExchangeInfo data) {
            holder.bind(data);
        }
    }

    private class ItemVh extends ModelViewHolder<ExchangeInfo> {

        /**
         * Opaque ARGB text colors, paired with the red and yellow drawables chosen in onBind.
         */
        private static final int COLOR_RED = 0xFFEE1E36;
        private static final int COLOR_YELLOW = 0xFFFF8C40;

        private ImageView mLeft;
        private TextView mTitle;
        private TextView mCountColor;
        private TextView mPoints;
        private TextView mDate;
        private TextView mState;

        public ItemVh(View itemView) {
            super(itemView);
            mLeft = ((ImageView) itemView.findViewById(R.id.left));
            mTitle = ((TextView) itemView.findViewById(R.id.name));
            mCountColor = ((TextView) itemView.findViewById(R.id.countColor));
            mPoints = ((TextView) itemView.findViewById(R.id.points));
            mDate = ((TextView) itemView.findViewById(R.id.date));
            mState = ((TextView) itemView.findViewById(R.id.state));
        }

        @Override
        public void onBind(ExchangeInfo data) {
            // Colors alternate by adapter position: 0, 2 and 4 are yellow, and 1, 3 and 5 are red.
            // A position of -1 gives -1 % 2 == -1 in Java, so it falls to red.
            if (getAdapterPosition() % 2 == 0) {
                mLeft.setImageResource(R.drawable.exchange_yellow);
                mState.setTextColor(COLOR_YELLOW);
            } else {
                mLeft.setImageResource(R.drawable.exchange_red);
                mState.setTextColor(COLOR_RED);
            }
            mTitle.setText(data.title);
            mCountColor.setText(getString(R.string.exchange_count_color, data.count, data.color));
            mPoints.setText(String.valueOf(data.points));
            mDate.setText(data.date);
            // The state text depends only on which list this is, not on the row's data.
            mState.setText(mForUnhandled ? R.string.exchange_unhanlde : R.string.exchange_hanlded);
        }
    }

}
