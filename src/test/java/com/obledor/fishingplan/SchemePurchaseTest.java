/*
 * Drives scheme purchase and download through `AppHost`. `BillingClient` test hooks decide which
 * products the store grants. Results are checked on map markers, schemes-list rows, files in
 * scheme storage, notifications and preferences. `setUp` captures the `GoogleMap` through
 * `getMapAsync` and waits until both the map and the start-up toast are present. `buy` only
 * completes a flow whose purchase dialog is already open.
 */
package com.obledor.fishingplan;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obledor.fishingplan.util.AppFileUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchemePurchaseTest {
    /**
     * The north scheme's title, as shown in the list and written to its info file.
     */
    private static final String NORTH = "Вяча, северный берег";
    private AppHost host;
    /**
     * Assigned by the async map callback; stays null until it fires.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        ((SupportMapFragment) host.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        AppHost.waitFor(() -> map != null && "У вас нет купленых схем".equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void tearDown() {
        BillingClient.resetForTest();
        host.stop();
    }

    private File storage(String folder) {
        return new File(AppFileUtils.resolveStoragePath(host.activity, folder));
    }

    /**
     * Matches by exact latitude or by title. `Double.NaN` equals no latitude, so passing it
     * matches by title alone. Passing "" matches by latitude, unless some marker has an empty
     * title.
     */
    private Marker marker(double latitude, String title) {
        for (Marker m : map.getMarkers()) {
            if (m.getPosition().latitude == latitude || title.equals(m.getTitle())) return m;
        }
        return null;
    }

    /**
     * Idles so the dialog is shown, taps buy, then expects a sign-in request with code 2 and
     * answers it with `RESULT_OK` and an empty intent.
     */
    private void buy() {
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_button).performClick();
        AppHost.idle();
        ShadowActivity shadow = shadowOf(host.activity);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(2, signIn.requestCode);
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        AppHost.idle();
    }

    /**
     * Forces a 480x800 measure and layout so drawer and list children exist before they are looked
     * up.
     */
    private View layout() {
        View root = host.activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /**
     * Drawer entry 2 opens the schemes list. Removing the item animator makes row changes apply in
     * place; during a change animation a `RecyclerView` can hold an old and a new view for the
     * same row.
     */
    private void openSchemes() {
        ((ListView) layout().findViewById(R.id.navigation_drawer)).getChildAt(2).performClick();
        AppHost.idle();
        ((RecyclerView) layout().findViewById(R.id.rv_scheme_list)).setItemAnimator(null);
    }

    /**
     * Finds the row by its title text and asserts the visibility of one of its children. It throws
     * if no bound row has that title.
     */
    private View row(String title, int id, int visibility) {
        RecyclerView list = layout().findViewById(R.id.rv_scheme_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.scheme_name)).getText().toString().equals(title)) {
                assertEquals(visibility, row.findViewById(id).getVisibility());
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    // The unpaid store grants nothing; a purchase the store grants is downloaded
    @Test
    public void buyingNeedsAPaidPurchase() throws Exception {
        // This purchase is not granted, so it must leave no scheme folder and keep its marker;
        // both are checked at the end.
        map.performMarkerClick(marker(54.0781, ""));
        buy();
        BillingClient.grantPurchaseForTest("viacha_south_b");
        map.performMarkerClick(marker(54.0622, ""));
        buy();
        // The marker of the granted scheme disappears once the scheme is installed, and the info
        // file then holds its title.
        AppHost.waitFor(() -> marker(54.0622, "") == null);
        assertEquals("Вяча, южный залив (тип B)",
                FileUtils.readFileToString(new File(storage("viacha_south_B-TYPE"), "info"), "UTF-8"));
        assertFalse(storage("viacha_north").exists());
        assertNotNull(marker(54.0781, ""));
    }

    // Progress reaches the list and dialog; the archive is unpacked, encrypted and selectable
    @Test
    public void downloadInstallsTheScheme() throws Exception {
        openSchemes();
        BillingClient.grantPurchaseForTest("viacha_north");
        // Before the purchase, the buy button is visible.
        row(NORTH, R.id.scheme_buy, View.VISIBLE).findViewById(R.id.scheme_buy).performClick();
        buy();
        File folder = storage("viacha_north");
        // The info file appearing is taken as the sign that installation has finished.
        AppHost.waitFor(() -> new File(folder, "info").exists());
        row(NORTH, R.id.scheme_buy, View.GONE);
        View row = row(NORTH, R.id.scheme_radio, View.VISIBLE);
        // No dialog may still be showing the scheme-loading message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            assertFalse(message.getText().toString().equals("Идёт загрузка схем…") && d.isShowing());
        }
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 0 reports that the scheme is installed.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Схема установлена", notification.extras.getString(Notification.EXTRA_TEXT));
        String[] files = folder.list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"depth.png", "doc.kml", "info"}, files);
        assertEquals(NORTH, FileUtils.readFileToString(new File(folder, "info"), "UTF-8"));
        // Read back through `transformStreamToMemory`, the KML points its image link at the
        // absolute path of the installed `depth.png`.
        String kml = IOUtils.toString(AppFileUtils.transformStreamToMemory(
                new FileInputStream(new File(folder, "doc.kml")), true, host.activity), StandardCharsets.UTF_8);
        assertTrue(kml.contains("<href>" + folder.getPath() + "/depth.png</href>"));
        byte[] png;
        // Reference bytes from the stub archive, found relative to the working directory.
        try (ZipFile zip = new ZipFile("stubs/bucket/fishingplanscheme/viacha_north.kmz")) {
            png = IOUtils.toByteArray(zip.getInputStream(zip.getEntry("depth.png")));
        }
        File depth = new File(folder, "depth.png");
        // The stored image differs from the archive's bytes, yet reading it through the transform
        // returns them unchanged.
        assertFalse(Arrays.equals(png, Files.readAllBytes(depth.toPath())));
        assertArrayEquals(png, IOUtils.toByteArray(
                AppFileUtils.transformStreamToMemory(new FileInputStream(depth), false, host.activity)));

        // Selecting the installed scheme loads its KML placemarks, one titled "Бровка 4 м", and
        // centres the camera on latitude 54.0781.
        row.performClick();
        AppHost.waitFor(() -> marker(Double.NaN, "Бровка 4 м") != null);
        assertEquals(54.0781, map.getCameraPosition().target.latitude, 1e-9);
    }

    // 40 downloading, -1 failed, 100 installed; the update preference once all purchases are in
    @Test
    public void downloadProgressSetsTheSchemeState() throws Exception {
        openSchemes();
        MainActivity activity = host.activity;
        // With two purchases expected, each progress value maps to a row state: 40 shows the
        // progress bar and hides radio and buy, -1 shows the error icon, and 100 shows the radio
        // button.
        activity.onPurchaseCountReceived(2);
        activity.onDownloadProgress(40, "viacha_north");
        row(NORTH, R.id.pb_download_scheme_item, View.VISIBLE);
        row(NORTH, R.id.scheme_radio, View.GONE);
        row(NORTH, R.id.scheme_buy, View.GONE);
        activity.onDownloadProgress(-1, "viacha_north");
        row(NORTH, R.id.iv_error_scheme_item, View.VISIBLE);
        row(NORTH, R.id.pb_download_scheme_item, View.GONE);
        activity.onDownloadProgress(100, "viacha_north");
        row(NORTH, R.id.scheme_radio, View.VISIBLE);
        row(NORTH, R.id.iv_error_scheme_item, View.GONE);
        SharedPreferences prefs = activity.getSharedPreferences("PREFERENCES_KEY", Context.MODE_PRIVATE);
        // After only one of the two purchases reaches 100, the preference is still 0.
        assertEquals(0, prefs.getInt("SCHEMES_UPDATE_APP_VERSION_PREFERENCE", 0));
        activity.onDownloadProgress(100, "viacha_south_b");
        // Once the second purchase reaches 100, the stored value becomes 100.
        assertEquals(100, prefs.getInt("SCHEMES_UPDATE_APP_VERSION_PREFERENCE", 0));
    }
}
