/*
 * Base fragment for screens that host a WebView built in code. onCreateView inflates a root layout
 * that has video and full-screen containers. onViewCreated builds the progress bar and the
 * optional error view once per fragment instance, creates a new WebView holding both, configures
 * it, restores saved state and then calls the subclass's loadContent. Subclasses supply the user
 * agent, the loading logic and the retry action, and may return an error layout. The WebView
 * follows the fragment's pause and resume. It is destroyed in onDestroy, or when onCreateView runs
 * again. getWebView hides it between onDestroyView and the next onCreateView.
 */
package com.norteno.dahai.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.logging.util.Logger;
import com.norteno.dahai.R;
import com.norteno.dahai.tools.NetworkUtils;

/**
 * webView
 */
public abstract class WebFragment extends Fragment{
    private static final String TAG = WebFragment.class.getSimpleName();
    /**
     * Argument key available to subclasses. The base class itself does not read it.
     */
    protected static final String URL_KEY = "com.duoshoumama.shengqian.home.view.fragment.url";
    /**
     * True from onCreateView until onDestroyView. getWebView uses it to return null while no view
     * exists.
     */
    private boolean viewActive;
    private WebView webView;
    protected RelativeLayout rootLayout;
    protected ViewGroup videoContainer;
    protected ViewGroup fullScreenContainer;
    protected ActionBar actionBar;

    /**
     * Created on the first onViewCreated and reused by every later WebView of this fragment,
     * together with errorView.
     */
    private ProgressBar progressBar;
    private View errorView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.log(TAG, "onCreateView()");
        // Destroys a WebView left from a previous view before building a new one, after taking
        // back the progress and error views that the new one reuses.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
        // Set before the view is returned, so getWebView works once onViewCreated has created the
        // WebView.
        viewActive = true;
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_web,container,false);
        videoContainer = (ViewGroup) rootLayout.findViewById(R.id.video_container);
        fullScreenContainer = (ViewGroup) rootLayout.findViewById(R.id.videoFullScreen_container);
        return rootLayout;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.log(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        if (progressBar == null) {
            progressBar = new ProgressBar(getActivity());
            // RelativeLayout.LayoutParams takes pixels, so the spinner is 36 by 36 px whatever the
            // screen density.
            RelativeLayout.LayoutParams progressBarLayoutParam = new RelativeLayout.LayoutParams(36, 36);
            progressBarLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressBarLayoutParam);
            progressBar.setVisibility(View.GONE);
        }

        // An error view exists only when a subclass returns a non-zero layout. It starts
        // INVISIBLE, and setErrorViewVisible shows it.
        if (errorView == null && getErrorLayoutRes() != 0) {
            // Inflated without a parent, so its layout params are set explicitly below.
            errorView = getActivity().getLayoutInflater().inflate(getErrorLayoutRes(), null, false);
            RelativeLayout.LayoutParams errorViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            errorView.setLayoutParams(errorViewParam);
            errorView.setVisibility(View.INVISIBLE);
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null WebView means the view has already been destroyed, so the click is
                    // ignored. With no network, a toast is shown instead of calling onErrorRetry.
                    if (getWebView() != null) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            onErrorRetry();
                        } else {
                            Toast.makeText(getActivity(), R.string.network_invaild, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        webView = new WebView(getActivity());
        RelativeLayout.LayoutParams webViewLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewLayoutParam);
        // The spinner and the error view are children of the WebView, so they sit over the page
        // area.
        webView.addView(progressBar);
        if (errorView != null) {
            webView.addView(errorView);
        }
        rootLayout.addView(webView);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(getUserAgent());
        webSettings.setAppCacheEnabled(true);
        // The app cache lives in the app's private "cache" directory.
        webSettings.setAppCachePath(getActivity().getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // History is restored before loadContent, and the same bundle is passed on so the subclass
        // can tell a restore from a first load.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        loadContent(savedInstanceState);
    }

    /**
     * Assumes the host is an AppCompatActivity, because the cast fails otherwise. It hides the
     * default title, shows the back arrow with the custom icon and enables a custom view. It
     * returns null when the activity has no action bar.
     */
    protected ActionBar setupActionBar(String title) {
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        return actionBar;
    }

    protected abstract String getUserAgent();

    protected abstract void loadContent(Bundle savedInstanceState);
	
    protected abstract void onErrorRetry();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the fragment's bundle, which onViewCreated reads
            // back.
            webView.saveState(outState);
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            // The WebView is resumed before super.onResume, and onPause pauses it before
            // super.onPause, so it runs only while the fragment is resumed.
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        viewActive = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The WebView outlives onDestroyView and is destroyed here, unless a new onCreateView
        // destroys it first.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Has no effect until onViewCreated has created the spinner.
     */
    protected void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hiding uses INVISIBLE, not GONE, which matches the error view's starting state.
     */
    protected void setErrorViewVisible(boolean visible) {
        if (errorView != null) {
            errorView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public WebView getWebView() {
        // Returns null after onDestroyView, even though the WebView still exists until onDestroy.
        return viewActive ? webView : null;
    }

    public View getErrorView() {
        return errorView;
    }

    /**
     * The default of 0 means no error view is built.
     */
    protected int getErrorLayoutRes() {
        return 0;
    }

}
