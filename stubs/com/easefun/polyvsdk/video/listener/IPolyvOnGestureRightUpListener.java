package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's gesture listener.
public interface IPolyvOnGestureRightUpListener {
    void callback(boolean start, boolean end);
}
