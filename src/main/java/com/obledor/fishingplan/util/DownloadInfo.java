package com.obledor.fishingplan.util;

import com.obledor.fishingplan.network.DownloadService;

/**
 * One scheme download. DownloadTask fills it from the scheme's download id, folder name, title
 * and scheme id, in that order.
 */
public class DownloadInfo {
    private final String url;
    private final String destination;
    private final String checksum;
    private final String title;
    private final DownloadService.DownloadCallback listener;
    private int progress;

    public DownloadInfo(String url, String destination, String checksum, String title,
                        DownloadService.DownloadCallback listener) {
        this.url = url;
        this.destination = destination;
        this.checksum = checksum;
        this.title = title;
        this.listener = listener;
    }

    /** The download id; its part after the last '/' is the object key. */
    public String getUrl() {
        return url;
    }

    /** The scheme's folder name in storage. */
    public String getDestination() {
        return destination;
    }

    /** The scheme title that is written to the folder's "info" file. */
    public String getChecksum() {
        return checksum;
    }

    /** The scheme id that keys the schemes in MainActivity, the adapter and the dlc markers. */
    public String getTitle() {
        return title;
    }

    public DownloadService.DownloadCallback getListener() {
        return listener;
    }

    /** The archive size in bytes, stored once the transfer completes. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
