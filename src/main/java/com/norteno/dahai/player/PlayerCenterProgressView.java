/*
 * Custom frame view that inflates a seek-progress overlay and fills it with the current and total
 * time. Every constructor chains to the three-argument one, which inflates the layout and then
 * looks up the child views, so those fields are set before any public method runs. updateProgress
 * shows or hides the overlay, picks the direction arrow and writes the clamped times, while hide
 * only hides the overlay.
 */
package com.norteno.dahai.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteno.dahai.R;
import com.norteno.dahai.tools.DateUtils;

/**
 * 播放器 中央的进度展示
 */
public class PlayerCenterProgressView extends FrameLayout {

    private View rootView;
    private RelativeLayout centerProgressLayout;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView seekLeftView;
    private ImageView seekRightView;

    public PlayerCenterProgressView(Context context) {
        this(context,null);
    }

    public PlayerCenterProgressView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PlayerCenterProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this as root attaches the layout to this view and returns this view, so later
        // lookups search inside it.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_player_center_progress,this);
        initViews();
    }

    private void initViews(){
        centerProgressLayout = (RelativeLayout) rootView.findViewById(R.id.layout_center_progress);
        currentTimeView = (TextView) rootView.findViewById(R.id.tv_current_time);
        totalTimeView = (TextView) rootView.findViewById(R.id.tv_total_time);
        seekLeftView = (ImageView) rootView.findViewById(R.id.img_seek_left);
        seekRightView = (ImageView) rootView.findViewById(R.id.img_seek_right);
    }

    public void hide(){
        if(centerProgressLayout != null) centerProgressLayout.setVisibility(GONE);
    }

    public void updateProgress(int currentTime,int totalTime, boolean isHidden, boolean isForward){
        centerProgressLayout.setVisibility(isHidden ? GONE : VISIBLE);
        // Forward shows only the right arrow and backward only the left; INVISIBLE keeps the
        // hidden arrow's space, so the layout does not shift.
        seekLeftView.setVisibility(isForward ? INVISIBLE : VISIBLE);
        seekRightView.setVisibility(isForward ? VISIBLE : INVISIBLE);
        // Clamp to the range 0 to totalTime before display, e.g. with total 120, a current of -5
        // shows 0 and 130 shows 120.
        if(currentTime < 0){
            currentTime = 0;
        }else if(currentTime > totalTime){
            currentTime = totalTime;
        }
        currentTimeView.setText(DateUtils.formatDuration(currentTime));
        totalTimeView.setText(DateUtils.formatDuration(totalTime));
    }
}
