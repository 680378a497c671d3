/*
 * Image view built for a GridLayout. Its layout params give it an undefined cell with column
 * weight 1 and width 0, so images in a row share the width equally. adjustViewBounds makes the
 * height follow the loaded image's aspect ratio. loadImage hands the URL to Glide with this view
 * as the target.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayout;

import com.bumptech.glide.Glide;

/**
 * An image of a question, an option or an analysis, loaded from its URL. In its images grid each
 * image takes an equal share of the width, its height following the image.
 */
public class QuestionImageView extends AppCompatImageView {

    public QuestionImageView(Context context) {
        super(context);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        setLayoutParams(params);
        setAdjustViewBounds(true);
    }

    public void loadImage(String url) {
        Glide.with(getContext()).load(url).into(this);
    }
}
