package com.norteno.dahai.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * An image of a question, an option or an analysis, loaded from its URL.
 */
public class QuestionImageView extends AppCompatImageView {

    public QuestionImageView(Context context) {
        super(context);
    }

    public void loadImage(String url) {
        Glide.with(getContext()).load(url).into(this);
    }
}
