package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's player error listener.
public interface IPolyvOnErrorListener2 {
    boolean onError();
}
