/*
 * Parcelable carrier for three int counters that travel as the extra of the progress broadcast.
 * Only progress has a setter, so total and failures stay 0 in instances built with the no-argument
 * constructor.
 */
package com.obledor.fishingplan.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress sent along with the download progress broadcast.
 */
public class DownloadProgress implements Parcelable {
    private int progress;
    private int total;

    private int failures;

    public DownloadProgress() {
    }

    /**
     * Reads in the exact order writeToParcel writes: progress, total, failures. Changing one order
     * without the other mixes up the values.
     */
    private DownloadProgress(Parcel in) {
        this.progress = in.readInt();
        this.total = in.readInt();
        this.failures = in.readInt();
    }

    public static final Parcelable.Creator<DownloadProgress> CREATOR = new Parcelable
            .Creator<DownloadProgress>() {
        @Override
        public DownloadProgress createFromParcel(Parcel source) {
            return new DownloadProgress(source);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.progress);
        dest.writeInt(this.total);
        dest.writeInt(this.failures);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
