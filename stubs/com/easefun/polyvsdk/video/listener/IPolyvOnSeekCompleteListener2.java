// Stand-in for the Polyv video SDK's seek-complete listener.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnSeekCompleteListener2 {
    void onSeekComplete();
}
