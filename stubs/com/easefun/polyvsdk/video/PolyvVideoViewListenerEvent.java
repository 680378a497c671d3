package com.easefun.polyvsdk.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.video.listener.IPolyvOnErrorListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnInfoListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnPreparedListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnSeekCompleteListener2;

// Stand-in for the Polyv video SDK's listener holder that the player view extends.
public abstract class PolyvVideoViewListenerEvent extends FrameLayout {
    protected IPolyvOnPreparedListener2 onPreparedListener;
    protected IPolyvOnInfoListener2 onInfoListener;
    protected IPolyvOnSeekCompleteListener2 onSeekCompleteListener;
    protected IPolyvOnErrorListener2 onErrorListener;

    public PolyvVideoViewListenerEvent(Context context) {
        super(context);
    }

    public PolyvVideoViewListenerEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolyvVideoViewListenerEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPreparedListener(IPolyvOnPreparedListener2 listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(IPolyvOnInfoListener2 listener) {
        onInfoListener = listener;
    }

    public void setOnSeekCompleteListener(IPolyvOnSeekCompleteListener2 listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(IPolyvOnErrorListener2 listener) {
        onErrorListener = listener;
    }
}
