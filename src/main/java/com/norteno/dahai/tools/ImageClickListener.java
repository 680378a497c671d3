/*
 * Click listener that hands a fixed set of image URLs, the position of the tapped image and an
 * orientation flag to PhotoActivity.start; the values are captured once at construction and reused
 * on every click.
 */
package com.norteno.dahai.tools;

import android.content.Context;
import android.view.View;

import com.norteno.dahai.activity.PhotoActivity;

/**
 * Opens the full-screen photo viewer on the clicked image of a set.
 */
public class ImageClickListener implements View.OnClickListener {
    private Context context;
    private String[] urls;
    private int index;
    private boolean isPortrait;

    public ImageClickListener(Context context, String[] urls, int index, boolean isPortrait) {
        this.context = context;
        this.urls = urls;
        this.index = index;
        this.isPortrait = isPortrait;
    }

    @Override
    public void onClick(View v) {
        PhotoActivity.start(context, urls, index, isPortrait);
    }
}
