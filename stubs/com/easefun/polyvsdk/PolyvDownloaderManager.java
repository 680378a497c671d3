// Stand-in for the Polyv video SDK's download manager: one downloader per vid and bit rate, at most
// the queue count transferring at once, the rest waiting in order. Used from the main thread.
package com.easefun.polyvsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PolyvDownloaderManager {
    private static final Map<String, PolyvDownloader> downloaders = new HashMap<>();
    private static final List<PolyvDownloader> running = new ArrayList<>();
    private static final LinkedList<PolyvDownloader> waiting = new LinkedList<>();
    private static int queueCount = 3;

    public static void setDownloadQueueCount(int count) {
        queueCount = count;
    }

    /** Never null: the same instance for the same vid and bit rate. */
    public static PolyvDownloader getPolyvDownloader(String vid, int bitrate) {
        String key = vid + "_" + bitrate;
        PolyvDownloader downloader = downloaders.get(key);
        if (downloader == null) {
            downloader = new PolyvDownloader(vid, bitrate);
            downloaders.put(key, downloader);
        }
        return downloader;
    }

    public static boolean isWaitingDownload(String vid, int bitrate) {
        PolyvDownloader downloader = downloaders.get(vid + "_" + bitrate);
        return downloader != null && waiting.contains(downloader);
    }

    public static void stopAll() {
        waiting.clear();
        for (PolyvDownloader downloader : new ArrayList<>(running)) {
            downloader.stop();
        }
    }

    /** Stops and forgets the downloader (made for the purpose if there was none) and returns it. */
    public static PolyvDownloader clearPolyvDownload(String vid, int bitrate) {
        PolyvDownloader downloader = getPolyvDownloader(vid, bitrate);
        downloader.stop();
        downloaders.remove(vid + "_" + bitrate);
        return downloader;
    }

    static void requestStart(PolyvDownloader downloader) {
        if (running.contains(downloader) || waiting.contains(downloader)) {
            return;
        }
        if (running.size() < queueCount) {
            running.add(downloader);
            downloader.begin();
        } else {
            waiting.add(downloader);
        }
    }

    /** Drops the downloader from the queue and the running set, then starts who waits. */
    static void finished(PolyvDownloader downloader) {
        waiting.remove(downloader);
        running.remove(downloader);
        while (running.size() < queueCount && !waiting.isEmpty()) {
            PolyvDownloader next = waiting.removeFirst();
            running.add(next);
            next.begin();
        }
    }
}
