/*
 * Wraps a RecyclerView row view and caches child lookups by id in a SparseArray, so findView
 * searches the view tree once per id and setText and setBackground reuse the cached child.
 */
package com.norteno.dahai.ui.widget;

import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class SimpleHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views;

    SimpleHolder(View itemView) {
        super(itemView);
        this.views=new SparseArray<>();
    }

    public <T extends View> T findView(@IdRes int id){
        View view=views.get(id);
        if (view==null){
            view=itemView.findViewById(id);
            views.put(id,view);
        }

        // The cast is unchecked, so asking for the wrong view type surfaces as a
        // ClassCastException where the caller assigns the result.
        return (T)view;
    }

    public void setText(@IdRes int id, CharSequence text){
        TextView tv=findView(id);
        tv.setText(text);
    }

    public void setBackground(@IdRes int id, Drawable drawable){
        View view=findView(id);
        view.setBackgroundDrawable(drawable);
    }
}
