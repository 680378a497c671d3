/*
 * Gives each RecyclerView item except the one at adapter position 0 a left and right offset of
 * sideOffset pixels; the first item gets no offsets.
 */
package com.norteno.dahai.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SearchMissionItemDecoration extends RecyclerView.ItemDecoration {
    private int edgeOffset;
    private int sideOffset;
    public SearchMissionItemDecoration(int edgeOffset,int sideOffset){
        this.edgeOffset=edgeOffset;
        this.sideOffset=sideOffset;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position==0){
            outRect.set(0,0,0,0);
        }else{
            // No top or bottom offset is added, so a sideOffset of 16 gives the rect (16, 0, 16,
            // 0).
            outRect.set(sideOffset,0,sideOffset,0);
        }
    }
}
