package com.easefun.polyvsdk.video.listener;

// Stand-in for the Polyv video SDK's player info listener.
public interface IPolyvOnInfoListener2 {
    boolean onInfo(int what, int extra);
}
