/*
 * Owns one tint view, added to the window's decor view at construction. setTranslucent switches
 * the translucent flag and the view's visibility together, while setStatusBarColor only repaints
 * the view.
 */
package com.norteno.dahai.tools;

import android.app.Activity;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tints a translucent status bar (KitKat) with a coloured view of the status bar's height laid
 * over the top of the window.
 */
public class StatusBarConfig {
    private Activity activity;
    private View tintView;

    public StatusBarConfig(Activity activity) {
        this.activity = activity;
        tintView = new View(activity);
        // FrameLayout params fit the decor view, and the default gravity puts the view at the top;
        // its height is fixed here at the status bar height, or 0 when that resource is missing.
        tintView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getStatusBarHeight(activity)));
        tintView.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(tintView);
    }

    public void setTranslucent(boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        tintView.setVisibility(translucent ? View.VISIBLE : View.GONE);
    }

    public void setStatusBarColor(@ColorRes int colorRes) {
        // Does not show the view; the colour appears only while translucent is on.
        tintView.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
    }
}
