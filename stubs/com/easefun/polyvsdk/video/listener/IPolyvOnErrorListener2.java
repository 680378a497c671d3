// Stand-in for the Polyv video SDK's player error listener.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnErrorListener2 {
    boolean onError();
}
