package com.easefun.polyvsdk.download.listener;

// Stand-in for the Polyv video SDK's before-start listener.
public interface IPolyvDownloaderBeforeStartListener {
    boolean onBeforeStart();
}
