package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's seek-complete listener.
public interface IPolyvOnSeekCompleteListener2 {
    void onSeekComplete();
}
