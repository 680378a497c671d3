/*
 * Draws a storage bar from sizes read in refresh: the total and free space of the data partition,
 * and the summed file size recorded by the download database. onDraw layers three rectangles from
 * the left edge: a light grey background, a darker part for used space, and the video part in the
 * accent colour. It then writes the text line over them. Nothing is read until refresh is called,
 * so before that the bar is plain grey with no text.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norteno.dahai.R;
import com.norteno.dahai.database.DownloadDbManager;
import com.norteno.dahai.tools.StorageInfo;

/**
 * Storage bar: the part taken by downloaded videos, the rest in use and the free space, with a
 * line giving the video size and the free space.
 */
public class MemoryView extends View {
    /**
     * One paint for all three rectangles and the text; onDraw sets its colour before each shape,
     * so each colour call must stay right before the shape it belongs to.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int padding;
    private long totalBytes;
    private long usedBytes;
    private long videoBytes;
    private String text = "";

    public MemoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the sizes again and redraws.
     */
    public void refresh() {
        Context context = getContext();
        totalBytes = StorageInfo.getDataTotalSize();
        long freeBytes = StorageInfo.getDataAvailableSize();
        usedBytes = totalBytes - freeBytes;
        // Capped at usedBytes so the video part is never wider than the used part; e.g. 5 GB
        // recorded as downloaded with only 4 GB in use draws the video part at 4 GB.
        videoBytes = Math.min(DownloadDbManager.getInstance(context).getTotalFileSize(), usedBytes);
        text = "视频已占用" + Formatter.formatFileSize(context, videoBytes) + "，手机剩余空间"
                + Formatter.formatFileSize(context, freeBytes);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One line of text plus the padding above and below; resolveSize lets an exact or smaller
        // parent spec override this height.
        int height = (int) paint.getFontSpacing() + padding * 2;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(Color.rgb(0xE5, 0xE5, 0xE5));
        canvas.drawRect(0, 0, width, height, paint);
        // Guards the divisions below; with totalBytes at 0, as before refresh, only the background
        // and the text are drawn.
        if (totalBytes > 0) {
            paint.setColor(Color.rgb(0xB8, 0xB8, 0xB8));
            // The long product is taken before dividing, so the fraction isn't truncated to 0;
            // e.g. width 1000 with 30 GB used of 60 GB gives 500 px.
            canvas.drawRect(0, 0, width * usedBytes / totalBytes, height, paint);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            // Drawn after the used part so it covers that part's left end.
            canvas.drawRect(0, 0, width * videoBytes / totalBytes, height, paint);
        }
        paint.setColor(Color.rgb(0x33, 0x33, 0x33));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Baseline that centres the glyphs vertically: ascent is negative, so (height - ascent -
        // descent) / 2 puts the middle of the text at height / 2.
        canvas.drawText(text, padding, (height - metrics.ascent - metrics.descent) / 2, paint);
    }
}
