/*
 * A RecyclerView subclass whose three constructors all call setupRecycler, so whether it is
 * inflated from XML or built in code it declares a fixed size and uses the default item animator.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SimpleRecycleView extends RecyclerView {
    public static final int MODE_DEFAULT=0;
    public static final int MODE_ALTERNATE=1;

    public SimpleRecycleView(Context context) {
        super(context);
        setupRecycler(context);
    }

    public SimpleRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupRecycler(context);
    }

    public SimpleRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupRecycler(context);
    }

    private void setupRecycler(Context context){
        // A fixed size lets RecyclerView skip relaying out itself when adapter contents change,
        // which holds only while item changes never alter the view's own dimensions.
        setHasFixedSize(true);
        setItemAnimator(new DefaultItemAnimator());
    }
}
