/*
 * Hosts a web page on top of WebFragment. It loads the URL given to newInstance, or
 * ApiUrls.URL_ARTICLES_WEB when none was stored. loadContent installs three helpers on the shared
 * WebView. The first is a JavaScript bridge named "dahai" that lets the page show the error view
 * or push a title to a TitleListener. The second is a WebClient that routes link taps through
 * PushUrlRouter and tracks main-frame load failures. The third is a ProgressChromeClient built
 * from the base class's video containers. The error view is shown from two places: the page
 * calling showError, and WebClient's decision when a page finishes.
 */
package com.norteno.dahai.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.httprequest.ApiUrls;
import com.norteno.dahai.tools.PushUrlRouter;
import com.norteno.dahai.tools.ProgressChromeClient;
import com.norteno.dahai.tools.ScreenUtils;

public class DiscoveryFragment extends WebFragment {

    /**
     * Key under which newInstance stores the start URL; loadContent reads it back, with defaultUrl
     * as the fallback.
     */
    private static final String URL_BUNDLE_KEY = "UrlBundle";

    private static final String TAG = DiscoveryFragment.class.getSimpleName();

    /**
     * Set through setTitleListener and may stay null, in which case titles sent by the page are
     * dropped.
     */
    private TitleListener titleListener;

    /**
     * Written by the bridge's showError from the page's script thread.
     */
    private String errorMessage;

    /**
     * Created with the fragment, so one instance and its isError flag serve every load in this
     * fragment's WebView.
     */
    private WebClient webClient = new WebClient();

    private String defaultUrl;

    private ProgressChromeClient chromeClient;

    /**
     * The URL may be null; loadContent then falls back to the default articles URL.
     */
    public static DiscoveryFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(URL_BUNDLE_KEY, url);

        DiscoveryFragment fragment = new DiscoveryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getUserAgent() {
        String newUserAgent;
        if (getWebView() == null) {
            newUserAgent =  "";
        } else {
            WebSettings webSettings = getWebView().getSettings();
            if (webSettings == null) {
                newUserAgent =  "";
            } else {
                StringBuilder builder = new StringBuilder(webSettings.getUserAgentString());
                builder.append(" product_line/").append("dahai");
                builder.append(" sourcePort/").append("android");
                builder.append(" dataFrom/").append("android_dahaiapp");
                builder.append(" app_version/").append(ScreenUtils.getVersionName(this.getActivity()));
                newUserAgent = builder.toString();
            }
        }
        return newUserAgent;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void loadContent(final Bundle savedState) {
        defaultUrl = ApiUrls.URL_ARTICLES_WEB;
        View errorView = getErrorView();
        ImageView errorImage = (ImageView) errorView.findViewById(R.id.status_image_view);
        errorImage.setImageResource(R.drawable.icon_loading_failed);
        TextView errorText = (TextView) errorView.findViewById(R.id.status_text_view);
        errorText.setText(R.string.data_loading_error);
        errorText.setGravity(Gravity.CENTER);
        // Page scripts reach JsBridge through the global object "dahai"; only its
        // @JavascriptInterface methods are callable from them.
        getWebView().addJavascriptInterface(new JsBridge(getActivity()), "dahai");
        getWebView().setWebViewClient(webClient);
        chromeClient = new ProgressChromeClient(videoContainer, fullScreenContainer, getActivity());
        getWebView().setWebChromeClient(chromeClient);
        Logger.debug(TAG, getWebView().getSettings().getUserAgentString());

        Bundle args = getArguments();
        // Bundle.getString with a default returns defaultUrl both when the key is absent and when
        // a null URL was stored.
        String url = args.getString(URL_BUNDLE_KEY, defaultUrl);
        getWebView().loadUrl(url);
    }

    @Override
    protected void onErrorRetry() {
        // A reload goes through onPageStarted again, which clears isError, so onPageFinished
        // decides afresh whether the error view stays.
        getWebView().reload();
    }

    @Override
    public int getErrorLayoutRes() {
        return R.layout.data_loading_status_layout;
    }

    /**
     * WebView calls these methods on a background thread rather than the UI thread, so every view
     * change is posted through runOnUiThread.
     */
    private class JsBridge {

        private Activity activity;

        JsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void showError(final String message) {
            Logger.debug(TAG, "showError####: " + message);
            errorMessage = message;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setErrorViewVisible(true);
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            Logger.debug(TAG, "setTitle****: " + title);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleListener != null) {
                        // The title comes from the page script, so no WebView is passed along with
                        // it.
                        titleListener.onTitleChanged(null, title);
                    }
                }
            });
        }

    }

    /**
     * isError collects the page's own load errors between onPageStarted and onPageFinished. It is
     * applied only when the page finishes.
     */
    private class WebClient extends WebViewClient {

        private boolean isError;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the request instead of continuing the load.
            handler.cancel();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Logger.debug(TAG, "LOLLIPOP urlLoading: " + request.getUrl());
            return PushUrlRouter.handleUrl(getActivity(), request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "urlLoading: " + url);
            Uri uri = Uri.parse(url);
            return PushUrlRouter.handleUrl(getActivity(), uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug(TAG, "onPageStarted");
            // Cleared at each start so a failure on an earlier page does not show the error view
            // for a new one.
            isError = false;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Logger.debug(TAG, "onPageCommitVisible: " + url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Runs once per finished load, so a successful reload after a failure hides the error
            // view again.
            setErrorViewVisible(isError);
            Logger.debug(TAG, "onPageFinished isError: " + isError);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On API 23+ this is also called for failed subresources; only the page itself counts.
            if (request.isForMainFrame()) {
                isError = true;
            }
            Logger.debug(TAG, "onReceivedError");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback is only raised for the main resource being unavailable, so it
            // sets the flag without a frame check.
            isError = true;
            Logger.debug(TAG, "onReceivedError");
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onShowCustomView(final View view, final CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }


    }

    /**
     * Receives titles that the page sends through the bridge, delivered on the UI thread.
     */
    public interface TitleListener {

        void onTitleChanged(WebView webView, String title);
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }
}
