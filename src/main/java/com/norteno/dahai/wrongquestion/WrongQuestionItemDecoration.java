/*
 * Turns a 10dp space into item offsets: every card gets it below, and only the card at adapter
 * position 0 also gets it above, so the gap between two cards is one space, not two.
 */
package com.norteno.dahai.wrongquestion;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Vertical space between the wrong-question cards, and above the first one.
 */
public class WrongQuestionItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public WrongQuestionItemDecoration(Context context) {
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
        // Set for every item, the last one included, so the list also ends with a space.
        outRect.bottom = space;
    }
}
