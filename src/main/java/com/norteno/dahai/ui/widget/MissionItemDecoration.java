/*
 * Gives every item spacing on both its left and right and no vertical offset, whatever its
 * position, so horizontal neighbours end up two spacings apart.
 */
package com.norteno.dahai.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MissionItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    public MissionItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, 0, spacing, 0);
    }
}
