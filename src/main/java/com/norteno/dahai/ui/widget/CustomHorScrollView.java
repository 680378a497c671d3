/*
 * Horizontally scrolling row of rounded text buttons, one per MissionLastBean. setData rebuilds
 * the buttons inside a single LinearLayout, and a click passes that button's bean to the
 * registered listener.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.model.question.MissionLastBean;

import java.util.List;

public class CustomHorScrollView extends HorizontalScrollView {
    private ButtonClickListener clickListener;
    private LinearLayout container;
    private Context context;

    public CustomHorScrollView(Context context) {
        super(context);
        initContainer(context);
    }

    public CustomHorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContainer(context);
    }

    public CustomHorScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContainer(context);
    }

    /**
     * HorizontalScrollView takes one direct child, so all buttons go into this horizontal
     * container.
     */
    private void initContainer(Context context) {
        this.context = context;
        container = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        setHorizontalScrollBarEnabled(false);
        addView(container);
    }


    public void setData(List<MissionLastBean> data) {
        // A null list leaves the current buttons in place.
        if (data == null || container == null || context == null) {
            return;
        }
        // Old buttons are removed before rebuilding, so repeated calls do not add to the row.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
        int height = (int) getResources().getDimension(R.dimen.wrong_question_btn_height);
        int padding = (int) getResources().getDimension(R.dimen.wrong_question_btn_padding);
        // Reads the same dimension as padding, so the margin equals the inner padding.
        int paddingHor = (int) getResources().getDimension(R.dimen.wrong_question_btn_padding);
        // One LayoutParams object is shared by every button; the margins add the gap between
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,height);
        params.setMargins(paddingHor,0,paddingHor,0);
        for (int i = 0; i < data.size(); i++) {
            // Final so each click listener captures its own bean.
            final MissionLastBean bean = data.get(i);
            String name = bean.getName();

            TextView textView = new TextView(context);
            textView.setLayoutParams(params);
            textView.setText(name);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding,0,padding,0);
            textView.setBackground(getResources().getDrawable(R.drawable.bg_gray_stroke_r16));
            // Each button's id is its index in the list.
            textView.setId(i);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onButtonClick(bean);
                    }
                }
            });
            container.addView(textView);
        }
    }


    public void setOnButtonClickListener(ButtonClickListener listener) {
        this.clickListener = listener;
    }

    public interface ButtonClickListener {
        void onButtonClick(MissionLastBean missionLastBean);
    }


}
