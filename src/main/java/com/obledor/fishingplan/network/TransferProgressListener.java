/*
 * Turns S3 transfer events for one download into app callbacks. Progress changes are reported as
 * percents. Reaching the full byte count installs the archive and then advances the download
 * queue. A FAILED state reports -1 and also advances the queue.
 */
package com.obledor.fishingplan.network;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import com.obledor.fishingplan.util.DownloadInfo;

class TransferProgressListener implements TransferListener {
    final DownloadTask downloadTask;
    final DownloadInfo info;

    TransferProgressListener(DownloadTask downloadTask, DownloadInfo info) {
        this.downloadTask = downloadTask;
        this.info = info;
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        // Long arithmetic: 300 of 1200 bytes gives 25. Before the size is known (bytesTotal 0),
        // 0 is reported.
        downloadTask.callback.onDownloadProgress(
                bytesTotal == 0 ? 0 : (int) (100 * bytesCurrent / bytesTotal), info.getSchemeId());
        // Completion is taken from the byte counts rather than from the transfer state.
        // Installation finishes before onDownloadFinished runs, so the next download starts only
        // after extraction.
        if (bytesCurrent == bytesTotal) {
            // The size is kept for the install progress percent in DownloadService.
            info.setSize((int) bytesTotal);
            downloadTask.service.installDownload(info);
            this.downloadTask.service.onDownloadFinished(
                    downloadTask.downloads, downloadTask.download,
                    downloadTask.schemes, downloadTask.callback);
        }
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // -1 makes the adapter show the error icon. The failed download leaves the queue, so the
        // next one starts.
        if (state == TransferState.FAILED) {
            downloadTask.callback.onDownloadProgress(-1, info.getSchemeId());
            downloadTask.service.onDownloadFinished(downloadTask.downloads, downloadTask.download,
                    downloadTask.schemes, downloadTask.callback);
        }
    }

    @Override
    public void onError(int id, Exception ex) {
        // Errors are only logged here. Moving the queue on after a failure relies on
        // onStateChanged receiving FAILED.
        ex.printStackTrace();
    }
}
