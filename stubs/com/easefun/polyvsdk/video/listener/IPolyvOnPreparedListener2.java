package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's prepared listener.
public interface IPolyvOnPreparedListener2 {
    void onPrepared();
}
