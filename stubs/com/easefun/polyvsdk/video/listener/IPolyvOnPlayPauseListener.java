// Stand-in for the Polyv video SDK's play/pause/completion listener.
package com.easefun.polyvsdk.video.listener;

public interface IPolyvOnPlayPauseListener {
    void onPause();

    void onPlay();

    void onCompletion();
}
