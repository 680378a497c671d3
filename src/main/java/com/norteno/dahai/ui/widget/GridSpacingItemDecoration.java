/*
 * Spaces grid cells in a RecyclerView: every item gets spacing below it, and spacing on its left
 * unless its adapter position is a multiple of spanCount, which marks the first column.
 */
package com.norteno.dahai.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With spanCount 3, positions 0, 3 and 6 get no left gap and the others get spacing; a
        // NO_POSITION of -1 gives -1, so that view gets spacing.
        if (parent.getChildAdapterPosition(view)%spanCount == 0)
            outRect.left = 0;
        else
            outRect.left = spacing;
        outRect.bottom = spacing;// item bottom
    }
}
