/*
 * Robolectric tests, run through AppHost and BillingClient's test hooks, of what MainActivity does
 * to storage on its first start and of the callbacks that BillingManager sends. One test starts
 * the app twice and checks which files survive each start. The other records every BillingListener
 * callback, in order, for a purchase already owned and for one that is never paid.
 */
package com.obledor.fishingplan;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obledor.fishingplan.billing.BillingListener;
import com.obledor.fishingplan.billing.BillingManager;
import com.obledor.fishingplan.util.AppFileUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A single-waypoint GPX that is compared with the file after startup to show the marks file
     * was left unchanged.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"FishingPlanApp\">\n"
            + "<wpt lat=\"54.07\" lon=\"27.6\"><name>Яма</name><desc></desc><color>0</color><id>1</id></wpt>\n</gpx>";

    private AppHost host;

    @After
    public void tearDown() {
        // Clears the purchases granted through the test hook so they do not carry into the next
        // test.
        BillingClient.resetForTest();
        host.stop();
    }

    private void startAndSettle() throws Exception {
        // Reset first so that, on the second start within one test, the toast left by the first
        // start cannot end the wait at once.
        ShadowToast.reset();
        host = AppHost.start();
        // The toast saying no schemes have been bought is used as the sign that startup has
        // settled.
        AppHost.waitFor(() -> "У вас нет купленых схем".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The first connection clears storage except usermark.gpx; a later start clears nothing. */
    @Test
    public void firstRunOnlyClearsStorageButKeepsMarks() throws Exception {
        File storage = new File(AppFileUtils.getAppFilesPath(RuntimeEnvironment.getApplication()));
        File marks = new File(storage, "usermark.gpx");
        // A scheme-like folder with an info file, which the first start is expected to delete.
        File oldInfo = new File(storage, "old" + File.separator + "info");
        FileUtils.write(marks, GPX, "UTF-8");
        FileUtils.write(oldInfo, "Старая", "UTF-8");

        startAndSettle();
        assertFalse(oldInfo.getParentFile().exists());
        assertEquals(GPX, FileUtils.readFileToString(marks, "UTF-8"));
        // The viacha folder is expected from the stub bucket.
        assertTrue(new File(storage, "viacha" + File.separator + "info").exists());

        // On the second start the re-created file survives, showing the clearing happens only
        // once.
        FileUtils.write(oldInfo, "Старая", "UTF-8");
        startAndSettle();
        assertTrue(oldInfo.exists());
    }

    /** An owned purchase is acknowledged and reported with its count; an unpaid flow ends cancelled. */
    @Test
    public void grantedPurchaseIsAcknowledgedAndCountedAndUnpaidOneCancelled() throws Exception {
        // Synchronized because the listener may be called on other threads while the test thread
        // reads the list.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        BillingListener recorder = new BillingListener() {
            public void onReady() { events.add("ready"); }
            public void onNoPurchases() { events.add("none"); }
            public void onPurchasesLoaded(List<Purchase> purchases) { events.add("loaded " + purchases.get(0).getSku()); }
            public void onPurchaseCountReceived(int count) { events.add("count " + count); }
            public void onPurchaseCancelled() { events.add("cancelled"); }
        };
        // Granted before startup so the purchase already exists when BillingManager queries.
        BillingClient.grantPurchaseForTest("viacha_north");
        host = AppHost.startWithoutPermissions();
        BillingManager billing = new BillingManager(host.activity, recorder);
        // The first three events are ready, the purchase count and the loaded purchase.
        AppHost.waitFor(() -> events.size() == 3);
        // A fresh client's query shows that BillingManager acknowledged the owned purchase.
        assertTrue(BillingClient.newBuilder(host.activity).build().queryPurchases("inapp").getPurchasesList().get(0).isAcknowledged());

        // This SKU was never granted, so the purchase flow is expected to end in
        // onPurchaseCancelled.
        billing.purchase(host.activity, "viacha_south_b");
        AppHost.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("ready", "count 1", "loaded viacha_north", "cancelled"), events);
    }
}
