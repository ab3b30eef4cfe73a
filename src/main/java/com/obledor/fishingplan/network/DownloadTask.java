package com.obledor.fishingplan.network;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.billingclient.api.Purchase;
import com.obledor.fishingplan.network.s3.S3ClientFactory;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Starts one transfer from the queue on its own thread.
 */
class DownloadTask implements Runnable {
    final DownloadService service;
    final Map schemes;
    final Purchase download;
    final List downloads;
    final DownloadService.DownloadCallback callback;

    DownloadTask(DownloadService service, Map schemes, Purchase download,
                 List downloads, DownloadService.DownloadCallback callback) {
        this.service = service;
        this.schemes = schemes;
        this.download = download;
        this.downloads = downloads;
        this.callback = callback;
    }

    @Override
    public void run() {
        SchemeInfo scheme = (SchemeInfo) this.schemes.get(download.getSku());
        // Downloads with no matching scheme leave the queue without a transfer. These early
        // returns leave state unchanged, so a batch that never started a transfer never fires
        // onDownloadsFinished.
        if (scheme == null) {
            service.onDownloadFinished(downloads, download, schemes, callback);
            return;
        }
        File schemeFolder = new File(AppFileUtils.resolveStoragePath(service, scheme.getName()));
        // A non-empty scheme folder counts as installed, and the download is skipped.
        if (schemeFolder.exists() && schemeFolder.list().length != 0) {
            service.onDownloadFinished(downloads, download, schemes, callback);
            return;
        }
        final DownloadInfo info = new DownloadInfo(scheme.getDownloadId(), scheme.getName(),
                scheme.getTitle(), scheme.getSchemeId(), callback);
        File destination = new File(AppFileUtils.resolveStoragePath(service.getApplicationContext(),
                info.getDestination()) + File.separator + info.getDestination() + ".kmz");
        if (!destination.getParentFile().exists()) {
            destination.getParentFile().mkdirs();
        }
        // An empty file is created at the destination before the transfer. A failure here is only
        // logged.
        if (!destination.exists()) {
            try {
                destination.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        TransferUtility.Builder builder = TransferUtility.builder();
        builder.s3Client(S3ClientFactory.getClient());
        builder.context(service.getApplicationContext());
        TransferUtility transferUtility = builder.build();
        // Only the first transfer of a batch fires onDownloadsStarted. The batch is marked
        // started before the transfer begins, so a transfer that ends at once still finishes it.
        if (service.state == DownloadService.DownloadState.IDLE) {
            callback.onDownloadsStarted();
            service.state = DownloadService.DownloadState.STARTED;
        }
        // Same bucket as SchemeLoader. The key is the part of the URL after the last '/', e.g.
        // "a/b/lake.kmz" gives "lake.kmz". The listener goes with the request, so the progress
        // of a transfer that ends before this method returns is not lost.
        transferUtility.download("fishingplanscheme",
                info.getUrl().substring(info.getUrl().lastIndexOf("/") + 1), destination,
                new TransferProgressListener(this, info));
    }
}
