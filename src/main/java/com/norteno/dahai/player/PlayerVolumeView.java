/*
 * A centred volume hint for the player that inflates its own layout into itself and exposes calls
 * to show a percentage or to hide it. Both calls act on child views looked up once during
 * construction.
 */
package com.norteno.dahai.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norteno.dahai.R;

import java.util.Locale;

/**
 * 播放器中间的音量提示视图
 */

public class PlayerVolumeView extends FrameLayout {

    private View rootView;
    private RelativeLayout volumeLayout;
    private TextView volumeText;

    /**
     * The shorter constructors delegate down to the three-argument one, so the inflate and lookup
     * steps run exactly once whichever constructor is used.
     */
    public PlayerVolumeView(Context context) {
        this(context, null);
    }

    public PlayerVolumeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the parent attaches the inflated layout to this view, so the returned
        // root is this view itself and the lookups below search its new children.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_player_center_volume, this);
        initViews();
    }

    private void initViews() {
        volumeLayout = rootView.findViewById(R.id.layout_center_volume);
        volumeText = rootView.findViewById(R.id.tv_volume);
    }

    /**
     * 隐藏音量提示视图
     */
    public void hide() {
        if (volumeLayout != null) {
            volumeLayout.setVisibility(GONE);
        }
    }

    /**
     * Unlike hide, this does not check the child views for null.
     */
    public void showVolume(int value, boolean isHidden) {
        // Hiding hides the whole hint, but the text below is still updated, so showing it again
        // shows the latest value.
        volumeLayout.setVisibility(isHidden ? GONE : VISIBLE);
        // The doubled percent sign prints a literal percent, so a value of 45 shows as "45%".
        volumeText.setText(String.format(Locale.getDefault(), "%d%%", value));
    }
}
