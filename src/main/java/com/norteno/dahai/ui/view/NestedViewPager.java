/*
 * Sizes the pager to its current page. onMeasure takes the view registered for getCurrentItem and
 * measures it with unbounded height. It then hands that height to ViewPager as an exact spec. A
 * page only counts once it is registered through setViewForPosition, and resetHeight must be
 * called after a page change or a content change so the height follows.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * A ViewPager inside a scroll view, as tall as the page currently shown. Pages register their
 * views by position.
 */
public class NestedViewPager extends ViewPager {
    private SparseArray<View> pageViews = new SparseArray<>();

    public NestedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewForPosition(View view, int position) {
        pageViews.put(position, view);
    }

    /**
     * Measures again for the page now shown.
     */
    public void resetHeight() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = pageViews.get(getCurrentItem());
        // A position with no registered view keeps the incoming height spec, so the pager measures
        // as a plain ViewPager.
        if (view != null) {
            // Unbounded height lets the page report its full content height rather than the height
            // the parent offers.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
