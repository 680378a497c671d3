// Stand-in for the Polyv video SDK's before-start listener.
package com.easefun.polyvsdk.download.listener;

public interface IPolyvDownloaderBeforeStartListener {
    boolean onBeforeStart();
}
