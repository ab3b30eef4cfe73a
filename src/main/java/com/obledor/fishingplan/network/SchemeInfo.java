/*
 * Gson-mapped metadata for one scheme, plus client-side state used by the list adapter and the
 * downloader. Gson also fills unannotated fields by their own names if the JSON has them.
 * Otherwise they keep the defaults 0 and false.
 */
package com.obledor.fishingplan.network;

import com.google.gson.annotations.SerializedName;

public class SchemeInfo {
    @SerializedName("title")
    private String title;
    /**
     * As the adapter reads it: 0 means not started, values between 0 and 100 show the progress
     * bar, 100 means done, and -1 means error.
     */
    private int progress;
    private boolean downloading;
    private boolean installed;

    @SerializedName("download_id")
    private String downloadId;
    @SerializedName("scheme_id")
    private String schemeId;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("name")
    private String name;


    public String getDownloadId() {
        return downloadId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public int getProgress() {
        return progress;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isInstalled() {
        return installed;
    }
}
