/*
 * WebChromeClient that swaps a page's full-screen video in and out. onShowCustomView hides
 * videoContainer, fills fullScreenContainer with the given view and requests landscape;
 * onHideCustomView undoes each step and requests portrait. customView and customViewCallback
 * record whether a video is showing and are set and cleared as a pair.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in fullScreenContainer, in landscape, and puts the page back
 * when the video leaves full screen.
 */
public class ProgressChromeClient extends WebChromeClient {
    private ViewGroup videoContainer;
    private ViewGroup fullScreenContainer;
    private Activity activity;
    private View customView;
    private CustomViewCallback customViewCallback;

    public ProgressChromeClient(ViewGroup videoContainer, ViewGroup fullScreenContainer, Activity activity) {
        this.videoContainer = videoContainer;
        this.fullScreenContainer = fullScreenContainer;
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view is shown at a time: a second request is refused by telling
        // WebView at once that it is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        videoContainer.setVisibility(View.GONE);
        fullScreenContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenContainer.setVisibility(View.VISIBLE);
        // The WebView is added after the containers, so the full-screen one is raised above it.
        fullScreenContainer.bringToFront();
        ScreenOrientationUtils.setLandscape(activity);
    }

    @Override
    public void onHideCustomView() {
        // Ignores a hide when nothing is shown, which also keeps customViewCallback from being
        // used while it is null.
        if (customView == null) {
            return;
        }
        fullScreenContainer.removeView(customView);
        fullScreenContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        // WebView is told after the view has left the container; clearing the fields afterwards
        // lets the next onShowCustomView go ahead.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        ScreenOrientationUtils.setPortrait(activity);
    }
}
