/*
 * Shows one of four states in a FrameLayout: a SwipeRefreshLayout wrapping the XML child, plus the
 * loading, error and empty views stacked above it. updateUiByState chooses the state by setting
 * visibility. The state in effect when inflation finishes, loadingView by default, is applied in
 * onFinishInflate.
 */
package ashy.earl.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ashy.earl.common.R;

/**
 * 带加载、出错、无数据三种状态页的布局。XML 里的子 View 是主页面，被放进下拉刷新控件里；
 * 三个状态页由 ll_loadingLayout / ll_errorLayout / ll_emptyLayout 指定，未指定时用默认页。
 * 点击出错页会重试（调用刷新监听的 onRefresh）。
 */
public class LoadingLayout extends FrameLayout {
    public enum DisplayState {
        loadingView,
        mainView,
        errorView,
        emptyView
    }

    private SwipeRefreshLayout mRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener;
    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;
    private DisplayState mState = DisplayState.loadingView;

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingLayout);
        int loadingRes = a.getResourceId(R.styleable.LoadingLayout_ll_loadingLayout, 0);
        int errorRes = a.getResourceId(R.styleable.LoadingLayout_ll_errorLayout, 0);
        int emptyRes = a.getResourceId(R.styleable.LoadingLayout_ll_emptyLayout, 0);
        a.recycle();

        // Created in code, so it exists before the XML child is moved into it.
        mRefreshLayout = new SwipeRefreshLayout(context);
        if (loadingRes != 0) {
            // Attach false keeps the XML root's layout parameters, read as FrameLayout parameters,
            // without adding the view yet.
            mLoadingView = inflate(loadingRes);
        } else {
            mLoadingView = new ProgressBar(context);
            mLoadingView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // The default views are full-size centered texts.
        mErrorView = errorRes != 0 ? inflate(errorRes) : createText("加载失败，点击重试", 0xffd04040);
        mEmptyView = emptyRes != 0 ? inflate(emptyRes) : createText("暂无数据", 0xff999999);
        mErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshListener != null) {
                    // Switches to loading before asking for a refresh; without a listener the
                    // click does nothing.
                    updateUiByState(DisplayState.loadingView);
                    mRefreshListener.onRefresh();
                }
            }
        });
    }

    private View inflate(int layout) {
        return LayoutInflater.from(getContext()).inflate(layout, this, false);
    }

    private View createText(String text, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return tv;
    }

    /**
     * Moves the XML child (the main view) into the refresh layout; it keeps its id.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first XML child is moved; any others stay as direct children beneath the views
        // added below.
        View main = getChildAt(0);
        if (main != null) {
            removeView(main);
            mRefreshLayout.addView(main, new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The order of addView sets the drawing order, so the state views draw over the refresh
        // layout.
        addView(mRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mLoadingView);
        addView(mErrorView);
        addView(mEmptyView);
        updateUiByState(mState);
    }

    /**
     * Shows the view of the given state. Every state but loadingView stops the refresh spinner;
     * while a pull-to-refresh runs, loadingView keeps the main view and its spinner on screen.
     */
    public void updateUiByState(DisplayState state) {
        mState = state;
        boolean loading = state == DisplayState.loadingView;
        // Read before setRefreshing(false) below can clear it.
        boolean refreshing = mRefreshLayout.isRefreshing();
        if (!loading) {
            mRefreshLayout.setRefreshing(false);
        }
        // loadingView during a pull refresh keeps the main view and its spinner while the loading
        // view stays hidden; loadingView at other times shows only the loading view; mainView
        // shows only the main view.
        boolean showMain = state == DisplayState.mainView || (loading && refreshing);
        mRefreshLayout.setVisibility(showMain ? VISIBLE : GONE);
        mLoadingView.setVisibility(loading && !refreshing ? VISIBLE : GONE);
        mErrorView.setVisibility(state == DisplayState.errorView ? VISIBLE : GONE);
        mEmptyView.setVisibility(state == DisplayState.emptyView ? VISIBLE : GONE);
    }

    public DisplayState getDisplayState() {
        return mState;
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mRefreshListener = listener;
        // The same listener serves both the pull gesture and the retry click on the error view.
        mRefreshLayout.setOnRefreshListener(listener);
    }

    public void setEnableRefresh(boolean enable) {
        // Turns off only the pull gesture; a click on the error view still calls the listener.
        mRefreshLayout.setEnabled(enable);
    }
}
