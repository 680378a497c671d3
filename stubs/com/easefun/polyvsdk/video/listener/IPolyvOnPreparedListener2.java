// Stand-in for the Polyv video SDK's prepared listener.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnPreparedListener2 {
    void onPrepared();
}
