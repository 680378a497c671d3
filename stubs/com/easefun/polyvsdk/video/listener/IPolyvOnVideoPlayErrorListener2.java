// Stand-in for the Polyv video SDK's playback error listener (error codes).
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnVideoPlayErrorListener2 {
    boolean onVideoPlayError(int errorCode);
}
