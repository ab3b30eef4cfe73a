/*
 * Foreground service that downloads purchased scheme archives one at a time and installs them.
 * startDownloads runs a DownloadTask thread for the head of the purchase list. Each finished or
 * failed transfer calls onDownloadFinished, which removes that purchase and starts the next one.
 * When the list empties after a started batch, it reports onDownloadsFinished. installDownload
 * extracts the .kmz archive into the scheme folder, writes an info file with the title, deletes
 * the archive and updates notification 0. onStartCommand must run first, because it creates the
 * notification manager and builder these steps use.
 */
package com.obledor.fishingplan.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.io.FileUtils;

public class DownloadService extends Service {
    private final IBinder binder = new LocalBinder();

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public interface DownloadCallback {
        void onDownloadsFinished();

        void onSchemeInstalled(String schemeTitle);

        void onDownloadsStarted();

        void onDownloadProgress(int progress, String schemeTitle);
    }

    enum DownloadState {
        STARTED, IDLE
    }

    /**
     * IDLE between batches. DownloadTask sets it to STARTED for the first download of a batch, and
     * onDownloadFinished resets it once the list is empty.
     */
    DownloadState state = DownloadState.IDLE;

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. Older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("DOWNLOAD_CHANNEL", name,
                    importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
    }

    private void updateInstallProgress(long currentBytes, long fileSize) {
        // Percent of the expected size. For example, 512 of 2048 bytes gives 25.
        notificationBuilder.setProgress(100, (int) (100 * (double) currentBytes / (double) fileSize), false);
        notificationBuilder.setContentText(getString(R.string.content_installing, (int) currentBytes, fileSize));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastProgress(DownloadProgress progress) {
        Intent intent = new Intent("ACTION_PROGRESS");
        intent.putExtra("DOWNLOAD_EXTRA", progress);
        // A local broadcast reaches only receivers registered in this app process for
        // "ACTION_PROGRESS".
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The archive is expected at <storage path>/<destination>.kmz. If that file is missing, the
     * method does nothing and calls no callback.
     */
    void installDownload(DownloadInfo info) {
        String filePath = AppFileUtils.resolveStoragePath(getApplicationContext(),
                info.getDestination()) + File.separator + info.getDestination() + ".kmz";
        File zipFile = new File(filePath);
        if (zipFile.exists()) {
            DownloadProgress progress = new DownloadProgress();
            progress.setProgress(100);
            // Only progress is set, so the broadcast carries 100 with total and failures at 0.
            broadcastProgress(progress);

            notificationManager.cancel(0);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText(getString(R.string.content_downloaded));
            notificationBuilder.setContentTitle(getString(R.string.content_install));
            notificationManager.notify(0, notificationBuilder.build());
            // An archive that fails to extract gets no info file, so the next scan removes its
            // folder, and the row shows the error icon.
            if (!unzipScheme(filePath, AppFileUtils.resolveStoragePath(getApplicationContext(),
                    info.getDestination()), info)) {
                // -1 with the scheme id makes the list row show the error icon.
                info.getListener().onDownloadProgress(-1, info.getSchemeId());
                return;
            }
            // A failure to write the info file is only logged. The archive is still deleted and
            // the scheme is still reported as installed.
            try {
                FileUtils.writeStringToFile(new File(AppFileUtils.resolveStoragePath(getApplicationContext(),
                        info.getDestination()) + File.separator + "info"), info.getTitle(),
                        "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            new File(filePath).delete();
            notificationManager.cancel(0);
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentText(getString(R.string.content_installed));
            notificationManager.notify(0, notificationBuilder.build());
            info.getListener().onSchemeInstalled(info.getSchemeId());
        }
    }

    /**
     * Each entry is read fully into memory before it is written. A file entry's parent folders are
     * created even when the archive has no directory entry for them. A FileNotFoundException or
     * IOException ends extraction of every remaining entry and returns false.
     */
    private boolean unzipScheme(String sourcePath, String destPath, DownloadInfo info) {
        try {
            FileInputStream fis = new FileInputStream(sourcePath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            // A 32 KiB read buffer is reused for every entry.
            int size = 32768;
            byte[] buffer = new byte[size];
            // Sums the uncompressed bytes of all entries extracted so far. It feeds the percent
            // shown in the notification.
            long installSize = 0;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Skip entries whose path would leave the destination folder
                File target = new File(destPath + File.separator + filename);
                if (!target.getCanonicalPath().startsWith(
                        new File(destPath).getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Directory entries are only created, not extracted
                if (ze.isDirectory()) {
                    File file = new File(destPath + File.separator + filename);
                    file.mkdirs();
                    continue;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = 0;
                while ((count = zis.read(buffer)) != -1) {
                    installSize += count;
                    baos.write(buffer, 0, count);
                }
                baos.flush();

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                target.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(destPath + File.separator + filename);

                // Names containing ".kml" after their first character go through placeholder
                // replacement, with the archive name minus its extension. For example,
                // ".../lake.kmz" gives "lake". Every other entry goes through cipherStream with
                // false.
                if (filename.indexOf(".kml") > 0) {
                    String zipName = sourcePath.substring(sourcePath.lastIndexOf(File.separator) + 1);
                    AppFileUtils.replaceStoragePlaceholders(this, zipName.substring(0, zipName.lastIndexOf(".")), bais, fout);
                } else {
                    AppFileUtils.cipherStream(bais, fout, false, this);
                }
                // The notification is updated once per file entry, not per buffer read.
                updateInstallProgress(installSize, info.getSize());


                baos.close();
                fout.close();

                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lets a bound client get this service object directly.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    final void onDownloadFinished(List<Purchase> downloads, Purchase purchase,
                                  Map<String, SchemeInfo> schemes,
                                  DownloadCallback callback) {

        // A purchase that is no longer in the list has already been handled. Returning here means
        // each purchase advances the queue only once.
        if (!downloads.remove(purchase)) return;

        if (!downloads.isEmpty()) {
            // The next download is always the new head of the list.
            startDownloads(downloads, schemes, callback);
        } else if (state == DownloadState.STARTED) {
            callback.onDownloadsFinished();
            state = DownloadState.IDLE;
        }
    }

    private void startDownloadThread(List<Purchase> downloads, Purchase
            download, Map<String, SchemeInfo> schemes,
                                     DownloadCallback callback) {
        // Each download runs on its own new thread. The list and map objects are shared with the
        // task, which hands them back here when it finishes.
        new Thread(new DownloadTask(this, schemes, download, downloads, callback)).start();
    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("LOG_TAG_FISH", "onBind service");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        notificationBuilder = new NotificationCompat.Builder(this,
                "DOWNLOAD_CHANNEL")
                .setContentTitle(getString(R.string.content_title))
                .setContentText(getString(R.string.content_text))
                .setSmallIcon(R.drawable.ic_download)
                .setOngoing(true);
        startForeground(0, notificationBuilder.build());
        // START_STICKY asks the system to recreate the service after it is killed.
        return (START_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removes the notification when the app's task is removed by the user.
        notificationManager.cancel(0);
    }

    public void startDownloads(List<Purchase> downloads,
                               Map<String, SchemeInfo> schemes,
                               DownloadCallback callback) {
        // The list must not be empty, or get(0) throws.
        startDownloadThread(downloads, downloads.get(0), schemes, callback);
    }
}
