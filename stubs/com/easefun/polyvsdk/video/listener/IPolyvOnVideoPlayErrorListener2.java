package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's playback error listener (error codes).
public interface IPolyvOnVideoPlayErrorListener2 {
    boolean onVideoPlayError(int errorCode);
}
