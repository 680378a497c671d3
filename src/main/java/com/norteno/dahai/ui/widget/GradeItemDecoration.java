/*
 * Item decoration that adds itemSpacing to the right and bottom of every item, and to the top of
 * only the first adapter item.
 */
package com.norteno.dahai.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norteno.dahai.model.MissionBean;

import java.util.List;

public class GradeItemDecoration extends RecyclerView.ItemDecoration {
    private int spanSpacing;
    private int itemSpacing;
    private List<MissionBean> missionList;

    public GradeItemDecoration(int spanSpacing,int itemSpacing) {
        this.spanSpacing = spanSpacing;
        this.itemSpacing = itemSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views that have no adapter position, such as ones being removed, report -1 and so get no
        // top offset.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = itemSpacing;
        } else {
            outRect.top = 0;
        }
        outRect.right = itemSpacing;
        outRect.bottom = itemSpacing;
    }
}
