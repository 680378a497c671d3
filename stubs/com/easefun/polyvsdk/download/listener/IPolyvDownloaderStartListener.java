package com.easefun.polyvsdk.download.listener;

// Stand-in for the Polyv video SDK's download start listener.
public interface IPolyvDownloaderStartListener {
    void onStart();
}
