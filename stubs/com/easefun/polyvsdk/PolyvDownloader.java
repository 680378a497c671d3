// Stand-in for the Polyv video SDK's downloader: fetches the video bytes from the app's replacement
// server (GET <API base>/polyv/video?vid=&bitrate=) into <download dir>/<vid>_<bitrate>.mp4 through
// a .tmp file, resuming with Range; every callback is posted to the main thread.
package com.easefun.polyvsdk;

import android.os.Handler;
import android.os.Looper;

import com.easefun.polyvsdk.PolyvDownloaderErrorReason.ErrorType;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderProgressListener;
import com.easefun.polyvsdk.download.listener.IPolyvDownloaderStartListener;
import com.norteno.dahai.httprequest.ApiUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PolyvDownloader {
    private static final long REPORT_INTERVAL_MS = 200;
    private static final long REPORT_BYTES = 64 * 1024;

    private final String vid;
    private final int bitrate;
    /** The thread of the current transfer; null when not transferring. Posts of other threads are dropped. */
    private volatile Thread worker;
    private IPolyvDownloaderProgressListener progressListener;
    private IPolyvDownloaderStartListener startListener;

    PolyvDownloader(String vid, int bitrate) {
        this.vid = vid;
        this.bitrate = bitrate;
    }

    public void setPolyvDownloadProressListener(IPolyvDownloaderProgressListener listener) {
        progressListener = listener;
    }

    public void setPolyvDownloadStartListener(IPolyvDownloaderStartListener listener) {
        startListener = listener;
    }

    /** Begins at once if a slot is free, else waits; nothing when already running or waiting. */
    public void start() {
        PolyvDownloaderManager.requestStart(this);
    }

    /** Cancels the transfer or leaves the queue, without any callback. */
    public void stop() {
        synchronized (this) {
            worker = null;
        }
        PolyvDownloaderManager.finished(this);
    }

    public boolean isDownloading() {
        return worker != null;
    }

    /** Removes the video and its .tmp. */
    public boolean deleteVideo() {
        stop();
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        if (dir == null) {
            return false;
        }
        File file = new File(dir, vid + "_" + bitrate + ".mp4");
        file.delete();
        new File(dir, file.getName() + ".tmp").delete();
        return !file.exists();
    }

    /** Called by the manager when this downloader gets a slot. */
    void begin() {
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                download(Thread.currentThread());
            }
        }, "polyv-download-" + vid);
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    private void download(Thread self) {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        if (dir == null) {
            postEnd(self, ErrorType.VIDEO_DOWNLOAD_ERROR);
            return;
        }
        File file = new File(dir, vid + "_" + bitrate + ".mp4");
        if (file.isFile()) {
            postStart(self);
            postEnd(self, null);
            return;
        }
        File tmp = new File(dir, file.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            long offset = tmp.isFile() ? tmp.length() : 0;
            // This stub fetches the video from the app's own API base, whereas the Polyv SDK
            // downloads from Polyv's video service.
            connection = (HttpURLConnection) new URL(ApiUrls.API_BASE_URL + "/polyv/video?vid="
                    + URLEncoder.encode(vid, "UTF-8") + "&bitrate=" + bitrate).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                postEnd(self, ErrorType.VIDEO_HTTP_CODE_ERROR);
                return;
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0; // the whole file comes again
            }
            long length = connection.getContentLengthLong();
            long total = offset + length;
            if (length <= 0) {
                postEnd(self, ErrorType.DOWNLOAD_VIDEO_FILE_LENGTH_ERROR);
                return;
            }
            postStart(self);
            long current = offset;
            long reportedBytes = offset;
            long reportedAt = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp, offset > 0);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    synchronized (this) {
                        if (worker != self) {
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                    current += n;
                    long now = System.currentTimeMillis();
                    if (current - reportedBytes >= REPORT_BYTES || now - reportedAt >= REPORT_INTERVAL_MS) {
                        postProgress(self, current, total);
                        reportedBytes = current;
                        reportedAt = now;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (current != total) {
                postEnd(self, ErrorType.DOWNLOAD_VIDEO_FILE_LENGTH_ERROR);
                return;
            }
            postProgress(self, current, total);
            synchronized (this) {
                if (worker != self) {
                    return;
                }
                if (!tmp.renameTo(file)) {
                    postEnd(self, ErrorType.VIDEO_DOWNLOAD_ERROR);
                    return;
                }
            }
            postEnd(self, null);
        } catch (IOException e) {
            postEnd(self, ErrorType.VIDEO_DOWNLOAD_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postStart(final Thread self) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (worker == self && startListener != null) {
                    startListener.onStart();
                }
            }
        });
    }

    private void postProgress(final Thread self, final long current, final long total) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (worker == self && progressListener != null) {
                    progressListener.onDownload(current, total);
                }
            }
        });
    }

    /** Ends the transfer on the main thread: success when error is null, else the failure. */
    private void postEnd(final Thread self, final ErrorType error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (worker != self) {
                    return;
                }
                worker = null;
                PolyvDownloaderManager.finished(PolyvDownloader.this);
                if (progressListener == null) {
                    return;
                }
                if (error == null) {
                    progressListener.onDownloadSuccess();
                } else {
                    progressListener.onDownloadFail(new PolyvDownloaderErrorReason(error));
                }
            }
        });
    }
}
