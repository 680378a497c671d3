/*
 * Builds the footer in code once and reuses it: a centred row with 12dp padding that holds a small
 * progress bar and a text label. show sets one of three states (loading, error or no more), and
 * only the error state accepts taps, which switch back to loading and ask the listener to reload.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norteno.dahai.ui.widget.BaseRecyclerViewHolder;

/**
 * The list footer built in code: a small progress bar and a line of text on a background colour.
 */
public class ColorBackgroundDecoration implements LoadingView {
    private LinearLayout footerView;
    private ProgressBar progressBar;
    private TextView textView;
    private BaseRecyclerViewHolder viewHolder;
    private LoadingViewListener listener;

    public ColorBackgroundDecoration(ViewGroup parent) {
        Context context = parent.getContext();
        // Converts 12dp to pixels for the current density, e.g. 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        footerView = new LinearLayout(context);
        // Uses RecyclerView params because the view becomes an item of the list.
        footerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView.setGravity(Gravity.CENTER);
        footerView.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerView.addView(progressBar);
        textView = new TextView(context);
        textView.setPadding(padding, 0, 0, 0);
        footerView.addView(textView);
        // setOnClickListener marks the view clickable, so the showLoading call below must come
        // after it for the footer to start non-clickable.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Switching to loading first makes the footer non-clickable, so further taps
                    // do nothing until showError runs again; with no listener set, a tap leaves
                    // the error shown.
                    showLoading();
                    listener.onReload();
                }
            }
        });
        showLoading();
    }

    public void setBackgroundColorRes(@ColorRes int colorRes) {
        footerView.setBackgroundColor(ContextCompat.getColor(footerView.getContext(), colorRes));
    }

    @Override
    public void setLoadingViewListener(LoadingViewListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return footerView;
    }

    @Override
    public BaseRecyclerViewHolder getViewHolder() {
        // Created on first use; after that the same holder, wrapping the same footer, is returned
        // every time.
        if (viewHolder == null) {
            viewHolder = new BaseRecyclerViewHolder(footerView);
        }
        return viewHolder;
    }

    @Override
    public void showLoading() {
        show(true, "正在加载…", false);
    }

    @Override
    public void showError() {
        show(false, "加载失败，点击重试", true);
    }

    @Override
    public void setState(int state) {
        // 1 means there are no more items; every other value shows loading.
        if (state == 1) {
            show(false, "没有更多了", false);
        } else {
            showLoading();
        }
    }

    private void show(boolean loading, String text, boolean clickable) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        textView.setText(text);
        footerView.setClickable(clickable);
    }
}
