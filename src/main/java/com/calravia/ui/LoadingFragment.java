/*
 * Wraps a subclass's RecyclerView adapter so that a footer row shows at the end of the list, and
 * asks the subclass for the next page when that footer scrolls into view. The subclass sets up the
 * list in configRecyclerView, calls setupLoadmore, and starts loads through loadData and
 * loadMore(int). It then reports each result back through notifyLoadFinish or
 * notifyLoadmoreFinish. mCurrentIndex holds how many rows have been loaded so far. mIsLoadingMore
 * allows only one page request at a time, and the LoadingLayout switches between loading, empty,
 * error and main views.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;

public abstract class LoadingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private LoadingLayout mLoadingLayout;
    private RecyclerView mRecyclerView;
    private int mCurrentIndex;
    /**
     * Set only by setupLoadmore. onDestroyView removes it from the list when it is non-null.
     */
    private RecyclerView.OnScrollListener mLoadmoreScrollListener;
    /**
     * True from the moment a page is requested until notifyLoadmoreFinish or onDestroyView. It
     * blocks repeated requests while the user keeps scrolling past the footer.
     */
    private boolean mIsLoadingMore;
    private LoadmoreAdapter mAdapter;

    private LoadmoreSpanSizeLookup mSpanSizeLookup;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingLayout = (LoadingLayout) view.findViewById(R.id.loadingLayout);
        mLoadingLayout.setRefreshListener(this);
        // Detaches the adapter from any RecyclerView still held from an earlier view.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The subclass must set a layout manager and an adapter here before it calls
        // setupLoadmore.
        configRecyclerView(mRecyclerView);

        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
    }

    protected abstract void configRecyclerView(RecyclerView rv);

    /**
     * Must run after configRecyclerView has set both a LinearLayoutManager (or a
     * GridLayoutManager, which extends it) and the adapter; otherwise it throws. It replaces the
     * list's adapter with a LoadmoreAdapter that wraps it.
     */
    protected void setupLoadmore() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new RuntimeException("load more must have a LinearLayoutManager!");
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter == null) {
            throw new RuntimeException("setupLoadmore must after adapter set!");
        }

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        mLoadmoreScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mAdapter == null) {
                    return;
                }
                // The footer is the last item. For example, with 20 rows plus the footer,
                // getItemCount is 21, and a last visible position of 20 means the footer is on
                // screen, so the next page is requested.
                int lastPos = linearLayoutManager.findLastVisibleItemPosition();
                int totalCount = linearLayoutManager.getItemCount();
                if (mAdapter.hasMore() && lastPos >= totalCount - 1) {
                    loadMore();
                }
            }
        };

        // The span lookup is created before the LoadmoreAdapter, because the adapter's constructor
        // passes the first row count to mSpanSizeLookup. Without this, a grid would not know the
        // footer's position until the inner adapter next changes.
        if (linearLayoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) linearLayoutManager;
            mSpanSizeLookup = new LoadmoreSpanSizeLookup(gridLayoutManager.getSpanSizeLookup(),gridLayoutManager.getSpanCount());
            gridLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
        }

        // add scroll listener and adapter will call when scroll to bottom
        mRecyclerView.addOnScrollListener(mLoadmoreScrollListener);
        mAdapter = new LoadmoreAdapter(adapter);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLoadingLayout.setRefreshListener(null);
        mLoadingLayout = null;
        if (mLoadmoreScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mLoadmoreScrollListener);
            mLoadmoreScrollListener = null;
        }
        mAdapter = null;
        mRecyclerView = null;
        // A page load still in flight is dropped with the view, so the next view can page again.
        mIsLoadingMore = false;
    }

    /**
     * The flag guard means that scroll events and footer retry clicks arriving during a load do
     * not start a second request. Only notifyLoadmoreFinish or onDestroyView clears the flag.
     */
    private void loadMore() {
        if (!mIsLoadingMore) {
            mIsLoadingMore = true;
            loadMore(mCurrentIndex);
        }
    }

    protected abstract void loadMore(int currentIndex);

    protected abstract void loadData();

    /**
     * Pull-to-refresh starts again from offset 0. The result comes back through notifyLoadFinish.
     */
    @Override
    public void onRefresh() {
        mCurrentIndex = 0;
        loadData();
    }

    protected void notifyLoading() {
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);
    }

    /**
     * Handles the result of a first load or a refresh. The footer shows only if hasmore is true. A
     * successful load of zero rows shows the empty view and resets the offset. Otherwise the
     * offset moves forward: after a refresh it goes from 0 to 20 for 20 rows, so the next page
     * asks for loadMore(20).
     */
    protected void notifyLoadFinish(boolean isOk, int loadCount, boolean hasmore) {
        if (mAdapter != null) {
            mAdapter.setShowLoadMore(hasmore);
        }

        if (isOk) {
            if (loadCount == 0) {
                mCurrentIndex = 0;
                mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.emptyView);
            } else {
                mCurrentIndex += loadCount;
                mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
            }
        } else {
            mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.errorView);
        }
    }

    protected void notifyLoadmoreFinish(boolean isOk, int loadCount, boolean hasmore) {
        // Ignored when no page was requested or the view has been destroyed, so a late reply
        // cannot change a new list.
        if (!mIsLoadingMore || mAdapter == null) {
            return;
        }
        mAdapter.setShowLoadMore(hasmore);
        mIsLoadingMore = false;
        if (isOk) {
            if (loadCount == 0) {
                // A page with zero rows means the end was reached, so the footer is hidden even if
                // hasmore was true.
                mAdapter.setShowLoadMore(false);

            } else {
                mCurrentIndex += loadCount;
            }
            // Puts the footer back to its progress state for the next time it is shown.
            mAdapter.mLoadmoreVh.showLoading();
        } else {
            // Shows the footer's error view; tapping it retries through LoadmoreVh.onClick.
            mAdapter.mLoadmoreVh.showLoadError();
        }
    }

    /**
     * Shows the inner adapter's rows and adds a footer at position mItemCount while mShowLoadmore
     * is true. mItemCount only changes through mDataObserver, which the constructor also runs once
     * for the rows the inner adapter already holds.
     */
    private class LoadmoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        /**
         * Must differ from every view type the inner adapter returns, or inner rows would be built
         * as footers.
         */
        private static final int TYPE_FOOTER_LOADMORE = -1;
        private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
        private int mItemCount;
        /**
         * The footer holder created most recently. notifyLoadmoreFinish switches it between
         * loading and error.
         */
        private LoadmoreVh mLoadmoreVh;

        /**
         * Starts as true, so the footer shows as soon as the wrapper is set, until a load reports
         * that nothing more remains.
         */
        private boolean mShowLoadmore = true;

        private LoadmoreAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
            mAdapter = adapter;
            adapter.registerAdapterDataObserver(mDataObserver);
            // Takes the rows the inner adapter already holds.
            mDataObserver.onChanged();
        }

        public void setShowLoadMore(boolean show) {
            // Notifies only on a real change. The footer always sits at index mItemCount, so that
            // is where the insert or removal is reported.
            if (mShowLoadmore != show) {
                mShowLoadmore = show;
                if (show) {
                    notifyItemInserted(mItemCount);
                } else {
                    notifyItemRemoved(mItemCount);
                }
            }
        }

        public boolean hasMore() {
            // Doubles as the "more pages" signal for the scroll listener: a hidden footer stops
            // paging.
            return mShowLoadmore;
        }

        @Override
        public int getItemViewType(int position) {
            // When the footer is hidden, getItemCount equals mItemCount, so no position reaches
            // the footer check.
            return position == mItemCount ? TYPE_FOOTER_LOADMORE : mAdapter.getItemViewType(position);
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            if (viewType == TYPE_FOOTER_LOADMORE) {
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_loadmore, parent, false);
                vh = mLoadmoreVh = new LoadmoreVh(root);
            } else {
                vh = mAdapter.onCreateViewHolder(parent, viewType);
            }
            // Footer holders and inner holders share a single list, so the result is cast to VH
            // without a check.
            return (VH) vh;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            // The footer has no data to bind; its state is set only through showLoading and
            // showLoadError.
            if (position != mItemCount) {
                mAdapter.onBindViewHolder(holder, position);
            }
        }

        @Override
        public int getItemCount() {
            return mShowLoadmore ? mItemCount + 1 : mItemCount;
        }

        /**
         * Each callback reloads mItemCount from the inner adapter before forwarding, so the footer
         * index and the grid span lookup follow the new size. Positions are forwarded unchanged
         * because inner rows keep positions 0 to mItemCount - 1 in the wrapper.
         */
        private RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mItemCount = mAdapter.getItemCount();
                if (mSpanSizeLookup != null) {
                    mSpanSizeLookup.setItemCount(mItemCount);
                }
                LoadmoreAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mItemCount = mAdapter.getItemCount();
                if (mSpanSizeLookup != null) {
                    mSpanSizeLookup.setItemCount(mItemCount);
                }
                LoadmoreAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mItemCount = mAdapter.getItemCount();
                if (mSpanSizeLookup != null) {
                    mSpanSizeLookup.setItemCount(mItemCount);
                }
                LoadmoreAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mItemCount = mAdapter.getItemCount();
                if (mSpanSizeLookup != null) {
                    mSpanSizeLookup.setItemCount(mItemCount);
                }
                LoadmoreAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mItemCount = mAdapter.getItemCount();
                if (mSpanSizeLookup != null) {
                    mSpanSizeLookup.setItemCount(mItemCount);
                }
                LoadmoreAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }
        };
    }

    private class LoadmoreVh extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mLoadingView;
        private View mErrorView;

        public LoadmoreVh(View itemView) {
            super(itemView);
            mLoadingView = itemView.findViewById(R.id.progress);
            mErrorView = itemView.findViewById(R.id.error);
            mErrorView.setOnClickListener(this);
        }

        public void showLoadError() {
            mErrorView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.INVISIBLE);
        }

        public void showLoading() {
            mErrorView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Retries the page request (the mIsLoadingMore guard still applies) and switches the
            // footer from the error view to progress at once.
            loadMore();
            mErrorView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the footer the full width of the grid row and leaves every other position to the
     * grid's earlier lookup. For example, with 3 spans and 10 rows, position 10 gets a span size
     * of 3.
     */
    private class LoadmoreSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        protected final GridLayoutManager.SpanSizeLookup mSizeLookup;
        private int mItemCount;
        private int mSpanCount;

        private LoadmoreSpanSizeLookup(GridLayoutManager.SpanSizeLookup sizeLookup, int spanCount) {
            mSizeLookup = sizeLookup;
            mSpanCount = spanCount;
        }

        public void setItemCount(int count) {
            mItemCount = count;
        }

        @Override
        public int getSpanSize(int position) {
            return position == mItemCount ? mSpanCount : mSizeLookup.getSpanSize(position);
        }
    }
}
