// Stand-in for the Polyv video SDK's listener holder that the player view extends (it reports no info or errors).
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.video.listener.IPolyvOnErrorListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnInfoListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnPreparedListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnSeekCompleteListener2;

public abstract class PolyvVideoViewListenerEvent extends FrameLayout {
    protected IPolyvOnPreparedListener2 onPreparedListener;
    protected IPolyvOnSeekCompleteListener2 onSeekCompleteListener;

    public PolyvVideoViewListenerEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(IPolyvOnPreparedListener2 listener) {
        onPreparedListener = listener;
    }

    /**
     * Drops the listener, like setOnErrorListener, so it is never called; the Polyv view keeps and
     * calls registered listeners.
     */
    public void setOnInfoListener(IPolyvOnInfoListener2 listener) {
    }

    public void setOnSeekCompleteListener(IPolyvOnSeekCompleteListener2 listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(IPolyvOnErrorListener2 listener) {
    }
}
