package com.obledor.fishingplan.util;

import com.obledor.fishingplan.network.DownloadService;

/**
 * One scheme download. DownloadTask fills it from the scheme's download id, folder name, title
 * and scheme id, in that order.
 */
public class DownloadInfo {
    private final String url;
    private final String destination;
    private final String title;
    private final String schemeId;
    private final DownloadService.DownloadCallback listener;
    private int size;

    public DownloadInfo(String url, String destination, String title, String schemeId,
                        DownloadService.DownloadCallback listener) {
        this.url = url;
        this.destination = destination;
        this.title = title;
        this.schemeId = schemeId;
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
    public String getTitle() {
        return title;
    }

    /** The scheme id that keys the schemes in MainActivity, the adapter and the dlc markers. */
    public String getSchemeId() {
        return schemeId;
    }

    public DownloadService.DownloadCallback getListener() {
        return listener;
    }

    /** The archive size in bytes, stored once the transfer completes. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
