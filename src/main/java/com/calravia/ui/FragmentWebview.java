/*
 * Displays a block of HTML, passed in at creation, inside a WebView wrapped by a loading layout.
 * newInstance runs the content through a pre-filter and stores it in the arguments. onCreate reads
 * it back from the arguments, or from saved state after recreation, and onSaveInstanceState writes
 * it out again. The layout shows its loading state until the page finishes, or its empty state
 * when there is no content.
 */
package com.calravia.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ashy.earl.ui.BaseFragment;
import ashy.earl.widget.LoadingLayout;

import com.huijifen.android.R;
import com.calravia.util.UiUtils;

public class FragmentWebview extends BaseFragment {

    private static final String KEY_CONTENT = "CONTENT";
    private String mContent;
    private LoadingLayout mLoadingLayout;

    public static FragmentWebview newInstance(String content) {
        Bundle args = new Bundle();
        // Filtering happens once here, so both the arguments and any saved state hold the
        // already-filtered text.
        args.putString(KEY_CONTENT, UiUtils.preFilterWebcontent(content));
        FragmentWebview result = new FragmentWebview();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved copy is read instead of the arguments; both hold the same
        // filtered string.
        if (savedInstanceState == null) {
            mContent = getArguments().getString(KEY_CONTENT);
        } else {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webpage, container, false);
        mLoadingLayout = (LoadingLayout)root;
        mLoadingLayout.setEnableRefresh(false);
        mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.loadingView);

        // The literal string "null" is treated the same as missing or empty content and skips the
        // WebView entirely.
        if (TextUtils.isEmpty(mContent) || mContent.equals("null")) {
            mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.emptyView);
        } else {
            WebView webView = (WebView) root.findViewById(R.id.webview);
            webView.setWebViewClient(new MyWebviewClient());
            // With a null base URL, relative links in the HTML have no page address to resolve
            // against.
            webView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
        }

        return root;
    }

    private class MyWebviewClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Switches from the loading view to the main view once the WebView reports that the
            // page has loaded.
            mLoadingLayout.updateUiByState(LoadingLayout.DisplayState.mainView);
        }
    }
}
