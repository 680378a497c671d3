/*
 * Header view for a PtrFrameLayout. The frame calls the PtrUIHandler methods as a pull goes
 * through its phases, and each one sets the spinner's visibility and the status text. Reset and
 * prepare show the idle pull text, begin shows the spinner, and complete hides it again. Position
 * changes during a touched pull switch the text between pull and release.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header: a progress bar while refreshing and a line telling the pull state.
 */
public class RefreshHeadLayout extends LinearLayout implements PtrUIHandler {
    private ProgressBar progressBar;
    private TextView textView;

    public RefreshHeadLayout(Context context) {
        super(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        setGravity(Gravity.CENTER);
        setPadding(0, padding, 0, padding);
        // Small platform progress style; it stays hidden except between refresh begin and
        // complete.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progressBar);
        textView = new TextView(context);
        // Half the outer padding separates the text from the spinner on its left.
        textView.setPadding(padding / 2, 0, 0, 0);
        addView(textView);
        // Puts the view in its idle look right away; onUIReset does not use its frame argument, so
        // null is enough here.
        onUIReset(null);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        textView.setText("正在刷新…");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        textView.setText("刷新完成");
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Only while the finger is down and the frame is still preparing; after release the begin
        // and complete callbacks own the text.
        if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // Compares how far the header is pulled with the frame's refresh offset; e.g. with an
            // offset of 120 px, a pull of 130 px shows the release text and a pull of 100 px keeps
            // the pull text.
            textView.setText(indicator.getCurrentPosY() >= frame.getOffsetToRefresh() ? "松开刷新" : "下拉刷新");
        }
    }
}
