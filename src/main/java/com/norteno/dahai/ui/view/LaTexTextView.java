/*
 * TextView that turns HTML into styled text, loading images through an HtmlImageGetter bound to
 * this view, and can put a subject tag and an item number in front.
 */
package com.norteno.dahai.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.norteno.dahai.tools.HtmlImageGetter;

/**
 * Question and option text. The text is HTML (its images load through HtmlImageGetter); formulas
 * are shown as their plain source.
 */
public class LaTexTextView extends AppCompatTextView {

    public LaTexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A number above 0 is put in front, e.g. "1. ".
     */
    public void setLaTexText(String text, int number) {
        setLaTexText(text, number, null);
    }

    /**
     * As above, with the subject name in front when there is one, e.g. "【数学】".
     */
    public void setLaTexText(String text, int number, String subjectName) {
        StringBuilder prefix = new StringBuilder();
        if (!TextUtils.isEmpty(subjectName)) {
            prefix.append('【').append(subjectName).append('】');
        }
        if (number > 0) {
            prefix.append(number).append(". ");
        }
        // E.g. subject "数学", number 3 and text "<b>x</b>" give "【数学】3. x" with x in bold; a number
        // of 0 or below adds no number.
        setText(TextUtils.concat(prefix, fromHtml(text)));
    }

    public void setHtmlText(String text) {
        setText(fromHtml(text));
    }

    private CharSequence fromHtml(String text) {
        // Null or empty text gives an empty string, so only the prefix shows.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // No tag handler is passed, so unknown tags get Html's default handling.
        return Html.fromHtml(text, new HtmlImageGetter(getContext(), this), null);
    }
}
