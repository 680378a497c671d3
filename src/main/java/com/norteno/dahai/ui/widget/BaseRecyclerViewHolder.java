/*
 * ViewHolder that caches child views by id in a SparseArray, so binding looks each view up with
 * findViewById only once, plus helpers that set text and backgrounds through that cache.
 */
package com.norteno.dahai.ui.widget;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views;

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray<>();
    }

    @SuppressWarnings({"unchecked", "unused"})
    public <T extends View> T getView(@IdRes int viewId) {
        // A missing id caches null, and since null means "not cached", that id is searched again
        // on every call.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type fails with ClassCastException at the
        // caller's assignment.
        return (T) view;
    }

    public void setText(@IdRes int viewId, CharSequence text) {
        TextView view = getView(viewId);
        view.setText(text);
    }

    public void setText(@IdRes int viewId, @StringRes int textId) {
        TextView view = getView(viewId);
        view.setText(textId);
    }

    @SuppressWarnings("deprecation")
    public void setBackgroundRes(@IdRes int viewId, @DrawableRes int resId) {
        View view = getView(viewId);
        // Loads the drawable through Resources and sets it as the view's background.
        view.setBackgroundDrawable(view.getContext().getResources().getDrawable(resId));
    }

    public void setClickable(boolean clickable) {
        itemView.setClickable(clickable);
    }
}
