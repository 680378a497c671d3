/*
 * Supplies images for Html.fromHtml by returning an empty placeholder drawable at once and filling
 * it when Glide finishes loading the bitmap. On load the placeholder gets the bitmap and its
 * natural size as bounds, and the TextView's text is set again so the span is laid out with the
 * new size.
 */
package com.norteno.dahai.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.logging.util.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class HtmlImageGetter implements Html.ImageGetter {
    private Context context;
    private TextView textView;

    public HtmlImageGetter(Context context, TextView textView) {
        this.textView = textView;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Returned before the image has loaded, so it has no bitmap and empty bounds until the
        // Glide callback runs.
        final ImageSpanDrawable drawable = new ImageSpanDrawable();

        Glide.with(context).asBitmap().load(source).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                drawable.bitmap = resource;
                Logger.log("加载的图片，Width：" + resource.getWidth() + "，Height：" + resource.getHeight());
                // Bounds are the image's pixel size with no scaling to the TextView's width.
                drawable.setBounds(0, 0, resource.getWidth(), resource.getHeight());
                textView.invalidate();
                // Re-setting the same text makes the TextView lay out its spans again; invalidate
                // alone would redraw with the old, empty size.
                textView.setText(textView.getText());
            }
        });

        return drawable;
    }

    public class ImageSpanDrawable extends BitmapDrawable {
        public Bitmap bitmap;

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (bitmap != null) {
                // The bitmap is drawn at the drawable's origin with the drawable's own paint;
                // until the load finishes, nothing extra is drawn.
                canvas.drawBitmap(bitmap, 0, 0, getPaint());
            }
        }
    }
}
