/*
 * Adds the guide_indicator_margin dimension as a left margin before the first item and as a right
 * margin after the last item of a RecyclerView; items in between get no offset.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norteno.dahai.R;

public class QuestionIndicatorDecoration extends RecyclerView.ItemDecoration {
    private Context context;

    public QuestionIndicatorDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int sideOffset = context.getResources().getDimensionPixelOffset(R.dimen.guide_indicator_margin);
        // With a single item, position 0 matches the first branch, so it only gets the left
        // margin.
        if (position == 0) {
            outRect.left = sideOffset;
        } else if (position == count - 1) {
            outRect.right = sideOffset;
        }
    }
}
