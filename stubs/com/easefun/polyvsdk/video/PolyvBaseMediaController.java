// Stand-in for the Polyv video SDK's media controller base: the player view hands itself to it.
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PolyvBaseMediaController extends FrameLayout {

    public PolyvBaseMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by {@link PolyvVideoView#setMediaController}; a controller overrides it to keep the
     * player its buttons drive.
     */
    public void setMediaPlayer(PolyvVideoView player) {
    }
}
