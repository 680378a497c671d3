/*
 * Contract for a paged list's footer. The adapter takes its view, or its single holder, and
 * switches it between loading and error. It sets whether more pages follow and learns of retry
 * taps through the listener.
 */
package com.norteno.dahai.ui.view;

import android.view.View;

import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;

/**
 * The footer row of a paged list: loading, no more data, or a failed load that retries on tap.
 */
public interface LoadingView {

    interface LoadingViewListener {
        /**
         * The failed-load footer was tapped.
         */
        void onReload();
    }

    void setLoadingViewListener(LoadingViewListener listener);

    View getView();

    /**
     * One holder for the footer view, created once.
     */
    BaseRecyclerViewHolder getViewHolder();

    void showLoading();

    void showError();

    /**
     * 0: more pages may follow; 1: no more data.
     */
    void setState(int state);
}
