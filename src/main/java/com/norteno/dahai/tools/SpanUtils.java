/*
 * Builds SpannableString copies of text with colour and style spans over a character range. The
 * two set methods take explicit ranges. The two highlight methods find the range as the first
 * occurrence of a target string and delegate to them.
 */
package com.norteno.dahai.tools;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Span 工具类
 */
public class SpanUtils {
    private static final String TAG = SpanUtils.class.getSimpleName();

    /**
     * 设置文字选中颜色
     *
     * @param text  需要设置内容
     * @param color 字体选中颜色
     * @param start 设置选中启始位置
     * @param end   设置选中结束位置
     * @return SpannableString对象
     */
    public static SpannableString setForegroundAndStyle(CharSequence text, int color, int start, int end,
                                                        int flag) {
        SpannableString spannableString = new SpannableString(text);
        // Negative bounds become 0, and an inverted range collapses to 0..0 so the spans cover no
        // characters. end is not limited to the text length, so callers must keep it within the
        // text.
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        //若结束位置小于启始位置,则不变色
        if (start > end) {
            start = 0;
            end = 0;
        }
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        // Both spans are exclusive at each end, so text inserted at either boundary is not
        // coloured.
        spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // flag is a Typeface style constant such as Typeface.NORMAL or Typeface.BOLD.
        StyleSpan styleSpan = new StyleSpan(flag);
        spannableString.setSpan(styleSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 同时设置背景和前景
     *
     * @param text            需要设置内容
     * @param foregroundColor 字体选中颜色
     * @param backgroundColor 背景色
     * @param start           设置启始位置
     * @param end             设置结束位置
     * @return SpannableString对象
     */
    public static SpannableString setBackgroundAndForeground(CharSequence text, int foregroundColor,
                                                             int backgroundColor, int start, int end, int flag) {
        SpannableString spannableString = new SpannableString(text);
        // Range rules match setForegroundAndStyle.
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        //若结束位置小于启始位置,则不变色
        if (start > end) {
            start = 0;
            end = 0;
        }
        BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(backgroundColor);
        spannableString.setSpan(backgroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(foregroundColor);
        spannableString.setSpan(foregroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 高亮指定字符串
     *
     * @param source 原始文本
     * @param target 目标文本
     * @param color  高亮颜色
     */
    public static SpannableString highlightText(String source, String target, int color) {
        // Only the first occurrence is used: source "hello world" with target "wor" gives position
        // 6 and a span over 6..9. When the target is absent, a zero-length span at 0 is still
        // added, and an empty target also yields 0..0.
        int position = source.indexOf(target);
        if (position == -1) {
            return setForegroundAndStyle(source, color, 0, 0, Typeface.NORMAL);
        }
        return setForegroundAndStyle(source, color, position, position + target.length(),
                Typeface.NORMAL);
    }

    /**
     * 设置背景色和高亮
     *
     * @param source          原始文本
     * @param target          目标文本
     * @param textColor       字体颜色
     * @param backgroundColor 背景色
     */
    public static SpannableString highlightTextWithBackground(String source, String target,
                                                              int textColor, int backgroundColor) {
        int position = source.indexOf(target);
        // Unlike highlightText, a missing target returns the text without any spans.
        if (position == -1) {
            return new SpannableString(source);
        }
        return setBackgroundAndForeground(source, textColor, backgroundColor, position,
                position + target.length(), Typeface.NORMAL);
    }

}
