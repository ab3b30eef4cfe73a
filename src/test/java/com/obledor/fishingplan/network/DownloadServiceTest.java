/*
 * Exercises DownloadService under Robolectric against the billing stub, which owns only the
 * purchases a test grants. Each test feeds it purchases and scheme metadata and turns every
 * callback into a string in events, so order and counts can be asserted. The queue test holds each
 * scheme lookup on a semaphore to step through the downloads one at a time. The install tests
 * write a kmz straight into the scheme folder and call installDownload directly.
 */
package com.obledor.fishingplan.network;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.obledor.fishingplan.AppHost;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private AppHost host;
    /**
     * Callbacks can arrive off the test thread: the queue test's lookups block on the semaphore
     * while the test thread releases it, so the list is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each callback becomes one string, e.g. progress 50 for "lake" is "50 lake" and a failure is
     * "-1 lake", so a test can compare whole lists.
     */
    private final DownloadService.DownloadCallback recorder = new DownloadService.DownloadCallback() {
        public void onDownloadsFinished() { events.add("finished"); }
        public void onSchemeInstalled(String id) { events.add("installed " + id); }
        public void onDownloadsStarted() { events.add("started"); }
        public void onDownloadProgress(int progress, String id) { events.add(progress + " " + id); }
    };

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Startup's own purchase query finds nothing owned and shows this toast; waiting for it
        // keeps that pass from mixing with a test's events.
        AppHost.waitFor(() -> "У вас нет купленых схем".equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void tearDown() {
        // The stub keeps granted purchases in a static map, so they would leak into the next test
        // without this.
        BillingClient.resetForTest();
        host.stop();
    }

    /**
     * Returns the granted purchases in grant order, since the stub's map keeps insertion order. It
     * then clears them so the app's own queries see nothing owned.
     */
    private List<Purchase> purchases(String... skus) {
        for (String sku : skus) BillingClient.grantPurchaseForTest(sku);
        List<Purchase> list = BillingClient.newBuilder(host.activity).build().queryPurchases("inapp").getPurchasesList();
        BillingClient.resetForTest();
        return list;
    }

    // the next download starts only after the last one finished; a second finish is ignored
    @Test
    public void queueRunsOneDownloadAtATime() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        Semaphore gate = new Semaphore(0);
        // Every lookup is logged and then blocks until the test releases a permit, so the test
        // decides when each download may go on.
        Map<String, SchemeInfo> schemes = new HashMap<String, SchemeInfo>() {
            @Override
            public SchemeInfo get(Object id) {
                asked.add((String) id);
                gate.acquireUninterruptibly();
                return super.get(id);
            }
        };
        for (SchemeInfo s : new Gson().fromJson(new FileReader(
                "stubs/bucket/fishingplanscheme/scheme-metadata.json"), SchemeInfo[].class)) {
            schemes.put(s.getSchemeId(), s);
        }
        List<Purchase> queue = purchases("viacha_north", "viacha_south_b");
        Purchase north = queue.get(0);
        host.downloadService.startDownloads(queue, schemes, recorder);
        // First lookup (north) is held; one permit lets it install, and the next lookup only comes
        // after that, as the assert on "installed viacha_north" checks.
        AppHost.waitFor(() -> asked.size() == 1);
        gate.release();
        AppHost.waitFor(() -> asked.size() == 2);
        assertTrue(events.contains("installed viacha_north"));
        // A repeated finish for north; it must not start another download or a second "finished".
        host.downloadService.onDownloadFinished(queue, north, schemes, recorder);
        // Two permits: one for south_b, one spare so a wrongly started extra download would not
        // hang but would show up in asked.
        gate.release(2);
        AppHost.waitFor(() -> events.contains("finished"));
        assertEquals(Arrays.asList("viacha_north", "viacha_south_b"), asked);
        assertEquals("started", events.get(0));
        assertEquals(1, Collections.frequency(events, "started"));
        assertEquals(1, Collections.frequency(events, "finished"));
        // The folder name differs from the sku; the test checks the name it expects, which is not
        // derived from the sku.
        assertTrue(new File(AppFileUtils.resolveStoragePath(host.activity, "viacha_south_B-TYPE"), "info").exists());
    }

    // an entry "../x.png" is not written outside the scheme folder; the next entry still is, with
    // its folder made though the archive has no entry for it
    @Test
    public void zipEntriesLeavingTheFolderAreSkipped() throws Exception {
        File folder = new File(AppFileUtils.resolveStoragePath(host.activity, "lake"));
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "lake.kmz")))) {
            // One byte each; "../x.png" would resolve to the folder's parent, the other needs a
            // files subfolder that no entry creates.
            for (String name : new String[]{"../x.png", "files/depth.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        host.downloadService.installDownload(new DownloadInfo("fishingplanscheme/lake.kmz", "lake", "Озеро", "lake", recorder));
        assertFalse(new File(folder.getParentFile(), "x.png").exists());
        assertTrue(new File(folder, "files/depth.png").exists());
        // Exactly one event: no progress and no failure are reported for a local install.
        assertEquals(Collections.singletonList("installed lake"), events);
    }

    // a key the bucket lacks reports -1, installs nothing and still ends the batch
    @Test
    public void missingArchiveReportsFailure() throws Exception {
        SchemeInfo scheme = new Gson().fromJson("{\"title\":\"Нет\",\"download_id\":\"fishingplanscheme/missing.kmz\","
                + "\"scheme_id\":\"missing\",\"name\":\"missing\"}", SchemeInfo.class);
        host.downloadService.startDownloads(purchases("missing"), Collections.singletonMap("missing", scheme), recorder);
        AppHost.waitFor(() -> events.contains("-1 missing"));
        AppHost.waitFor(() -> events.contains("finished"));
        assertFalse(events.contains("installed missing"));
        assertFalse(new File(AppFileUtils.resolveStoragePath(host.activity, "missing"), "info").exists());
    }

    // an archive cut short reports -1 and gets no info; progress before the size is known is 0
    @Test
    public void cutArchiveReportsFailureAndUnknownSizeShowsZero() throws Exception {
        File folder = new File(AppFileUtils.resolveStoragePath(host.activity, "lake"));
        folder.mkdirs();
        // Random bytes barely compress, so cutting the archive at 30000 bytes lands inside the
        // entry data; the fixed seed keeps the bytes the same on every run.
        byte[] data = new byte[65536];
        new Random(1).nextBytes(data);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("depth.png"));
            zip.write(data);
        }
        FileUtils.writeByteArrayToFile(new File(folder, "lake.kmz"), Arrays.copyOf(archive.toByteArray(), 30000));
        DownloadInfo info = new DownloadInfo("fishingplanscheme/lake.kmz", "lake", "Озеро", "lake", recorder);
        host.downloadService.installDownload(info);
        assertEquals(Collections.singletonList("-1 lake"), events);
        assertFalse(new File(folder, "info").exists());

        new File(folder, "lake.kmz").delete();
        // The listener is called directly here, so a task with empty inputs is enough to carry the
        // recorder.
        DownloadTask task = new DownloadTask(host.downloadService, new HashMap<>(), null, new ArrayList<>(), recorder);
        // Zero sizes mean the total is not yet known; the listener must report 0, not a computed
        // share.
        new TransferProgressListener(task, info).onProgressChanged(1, 0, 0);
        assertEquals(Arrays.asList("-1 lake", "0 lake"), events);
    }
}
