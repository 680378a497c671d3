// Stand-in for the Polyv video SDK's download start listener.
package com.easefun.polyvsdk.download.listener;

public interface IPolyvDownloaderStartListener {
    void onStart();
}
