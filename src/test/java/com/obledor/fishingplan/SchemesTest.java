/*
 * Robolectric tests of how the app handles fishing schemes: catalogue markers on the map, the
 * schemes list screen, choosing and drawing a scheme, refreshing purchases, download progress in
 * list rows, removal of folders that lack an info file, and failures while reading. Most tests
 * first place scheme folders in storage with install, then call start, which launches the app past
 * its first run, waits for the purchase-check toast and captures the GoogleMap through mapOf.
 * Helpers find markers by title or latitude, open the schemes screen from the drawer, and lay out
 * its RecyclerView so rows can be inspected. tearDown stops the host and resets the billing stub
 * so purchases do not carry into the next test.
 */
package com.obledor.fishingplan;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.map.SchemesFragment;
import com.obledor.fishingplan.stubs.S3StubServer;
import com.obledor.fishingplan.util.AppFileUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import static com.obledor.fishingplan.AppHost.idle;
import static com.obledor.fishingplan.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchemesTest {
    /**
     * MAIN, NORTH and SOUTH are scheme titles as they appear in list rows, info files and the buy
     * dialog; NO_PURCHASES is the toast text awaited once the purchase check ends with nothing
     * bought.
     */
    private static final String MAIN = "Вяча вдх.";
    private static final String NORTH = "Вяча, северный берег";
    private static final String SOUTH = "Вяча, южный залив (тип B)";
    private static final String NO_PURCHASES = "У вас нет купленых схем";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read CURRENT_SCHEME_PREFERENCE from this file to see which scheme the app has
     * chosen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PREFERENCES_KEY", 0);
    private AppHost host;
    /**
     * Filled by the getMapAsync callback in mapOf and stays null until idle has run that callback.
     */
    private GoogleMap map;

    @After
    public void tearDown() {
        // host is still null when a test fails before start or startWithoutPermissions, so stop is
        // skipped.
        if (host != null) {
            host.stop();
        }
        // Clears any purchase granted with grantPurchaseForTest so that each test begins with no
        // purchases.
        BillingClient.resetForTest();
    }

    /** Starts the app as on a later launch (first run done); waits for the purchase check. */
    private void start() throws Exception {
        // Storing false under the first-run key makes the app take its later-launch path; commit
        // writes synchronously, so the value is in place before AppHost.start.
        app.getSharedPreferences("sp_first_run_marker", 0).edit()
                .putBoolean("sp_first_run_marker_key", false).commit();
        host = AppHost.start();
        // Once this toast appears the purchase query has finished, so the catalogue markers and
        // list rows have settled.
        waitFor(() -> NO_PURCHASES.equals(ShadowToast.getTextOfLatestToast()));
        mapOf();
    }

    /**
     * Finds MapFragment by its tag, then the SupportMapFragment in its child manager, and asks for
     * the map; the idle call runs the callback that sets map.
     */
    private void mapOf() {
        MapFragment fragment = (MapFragment) host.activity.getSupportFragmentManager()
                .findFragmentByTag(MapFragment.TAG);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map = m);
        idle();
    }

    /** A scheme folder as DownloadService leaves it: encrypted doc.kml and the title in info. */
    private File install(String folder, String title) throws Exception {
        // The scheme folder usually does not exist yet, so mkdirs creates it under the storage
        // path that resolveStoragePath gives for the folder name.
        File dir = new File(AppFileUtils.resolveStoragePath(app, folder));
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(
                "stubs/bucket/fishingplanscheme/" + folder + ".kmz"));
             OutputStream out = new FileOutputStream(new File(dir, "doc.kml"))) {
            // Skips entries up to doc.kml; the kmz must contain one, because getNextEntry returns
            // null at the end of the archive and the loop would then throw.
            while (!zip.getNextEntry().getName().equals("doc.kml")) {
                continue;
            }
            // The zip stream is now positioned at doc.kml, so only that entry's bytes are read and
            // written to out.
            AppFileUtils.replaceStoragePlaceholders(app, folder, zip, out);
        }
        // The info file holds the title the list shows; folderWithoutInfoIsDeletedAndNotListed
        // shows that a folder without it is removed at start.
        FileUtils.write(new File(dir, "info"), title, "UTF-8");
        return dir;
    }

    /**
     * Returns the first matching marker or null, so callers can assertNull for a marker that
     * should be absent.
     */
    private Marker marker(Predicate<Marker> test) {
        return map.getMarkers().stream().filter(test).findFirst().orElse(null);
    }

    private Marker titled(String title) {
        return marker(m -> title.equals(m.getTitle()));
    }

    private Marker at(double latitude) {
        // Latitudes are compared exactly, so callers pass the exact value, such as 54.0622 for the
        // south scheme's catalogue marker.
        return marker(m -> m.getPosition().latitude == latitude);
    }

    private RecyclerView openSchemes() {
        ListView drawer = host.activity.findViewById(R.id.navigation_drawer);
        // The third drawer entry (index 2) opens the schemes screen; StartTest checks the drawer
        // order Карта, Метки, Схемы.
        drawer.getChildAt(2).performClick();
        idle();
        return host.activity.findViewById(R.id.rv_scheme_list);
    }

    private View row(RecyclerView list, String title) {
        // RecyclerView binds view holders only during layout, so it is measured and laid out at
        // 480 by 1600 before findViewHolderForAdapterPosition is asked for each row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = list.findViewHolderForAdapterPosition(i).itemView;
            TextView name = view.findViewById(R.id.scheme_name);
            // Rows are matched by their displayed name, and the method returns null when no row
            // has that title.
            if (title.equals(name.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** Which of radio, buy button, progress bar and error icon a row shows. */
    private static String shown(View row) {
        // ids and names are parallel arrays; the result joins the names of the visible views with
        // spaces, for example "radio", or "" when none of the four is visible.
        int[] ids = {R.id.scheme_radio, R.id.scheme_buy, R.id.pb_download_scheme_item,
                R.id.iv_error_scheme_item};
        String[] names = {"radio", "buy", "progress", "error"};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                result.append(result.length() == 0 ? "" : " ").append(names[i]);
            }
        }
        return result.toString();
    }

    private void refreshSchemes() {
        SchemesFragment fragment = (SchemesFragment) host.activity.getSupportFragmentManager()
                .findFragmentByTag(SchemesFragment.TAG);
        // RoboMenuItem stands in for the refresh action, which asks for confirmation in an
        // AlertDialog; clicking its positive button starts the refresh.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void catalogueMarksSchemesNotInstalledAndOpensBuyDialog() throws Exception {
        install("viacha_north", NORTH);
        start();
        // With north installed, only the south scheme (54.0622) gets a catalogue marker; north's
        // position (54.0781) has none, because catalogue markers mark schemes that are not
        // installed.
        Marker south = at(54.0622);
        assertNull(at(54.0781));
        assertTrue(south.isVisible());
        // Catalogue markers depend on zoom: at 10.5 the south marker is hidden, and at 11 it shows
        // again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.07, 27.6), 10.5f));
        assertFalse(south.isVisible());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.07, 27.6), 11f));
        assertTrue(south.isVisible());
        // Clicking the marker of a scheme that is not installed opens the buy dialog titled with
        // that scheme.
        map.performMarkerClick(south);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(SOUTH, ((TextView) dialog.findViewById(R.id.buy_title)).getText().toString());
    }

    @Test
    public void schemesScreenListsSchemesAndChoosesInstalledOne() throws Exception {
        install("viacha_north", NORTH);
        start();
        RecyclerView list = openSchemes();
        // The built-in main scheme and the installed north show a radio button, and main's is
        // checked; south, not installed, shows only the buy button.
        assertEquals("radio", shown(row(list, MAIN)));
        assertTrue(((RadioButton) row(list, MAIN).findViewById(R.id.scheme_radio)).isChecked());
        assertEquals("radio", shown(row(list, NORTH)));
        assertEquals("buy", shown(row(list, SOUTH)));
        // Clicking a row that is not installed only shows the not_installed toast; the current
        // scheme stays MAIN.
        row(list, SOUTH).performClick();
        idle();
        assertEquals(app.getString(R.string.not_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(MAIN, prefs.getString("CURRENT_SCHEME_PREFERENCE", null));
        // Choosing an installed row stores its title as the current scheme and returns to the map
        // screen.
        row(list, NORTH).performClick();
        idle();
        assertEquals(NORTH, prefs.getString("CURRENT_SCHEME_PREFERENCE", null));
        assertTrue(host.activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof MapFragment);
    }

    @Test
    public void chosenSchemeIsDecryptedAndDrawnOnMap() throws Exception {
        install("viacha_north", NORTH);
        start();
        // Плотина belongs to the main scheme; waiting for it makes sure the default scheme is
        // drawn before the switch.
        waitFor(() -> titled("Плотина") != null);
        row(openSchemes(), NORTH).performClick();
        // Once north is chosen its doc.kml is decrypted and its content replaces main's: two named
        // markers, one polyline of three points, and the camera centred on 54.0781, 27.5952.
        waitFor(() -> titled("Бровка 4 м") != null);
        assertNotNull(titled("Яма 7 м"));
        assertNull(titled("Плотина"));
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(54.0781, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(27.5952, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void refreshDeletesSchemesAndDownloadsPurchasesAgain() throws Exception {
        // north is bought: Refresh deletes it, stale subfolder too, and downloads it again
        File north = install("viacha_north", NORTH);
        // A file in a nested folder checks that refresh deletes the scheme folder with everything
        // under it.
        File stale = new File(north, "files/stale");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // main's info file is expected to be present again once the refresh has downloaded the
        // schemes.
        File main = new File(AppFileUtils.resolveStoragePath(app, "viacha"), "info");
        start();
        // With north granted as a purchase, refresh deletes the scheme folders and downloads both
        // north and main again.
        BillingClient.grantPurchaseForTest("viacha_north");
        openSchemes();
        refreshSchemes();
        waitFor(() -> new File(north, "info").exists() && new File(north, "doc.kml").exists()
                && main.exists());
        assertFalse(stale.exists());

        // With purchases cleared and the old toast reset, the wait below sees only the new toast;
        // this refresh deletes north and does not restore it, while main remains.
        BillingClient.resetForTest();
        ShadowToast.reset();
        refreshSchemes();
        waitFor(() -> NO_PURCHASES.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(north.exists());
        assertTrue(main.exists());
    }

    @Test
    public void schemeRowFollowsDownloadProgress() throws Exception {
        start();
        RecyclerView list = openSchemes();
        assertEquals("buy", shown(row(list, SOUTH)));
        // onDownloadProgress takes a percentage and a scheme folder: 50 shows the progress bar, -1
        // the error icon, and 100 the radio button of an installed scheme.
        host.activity.onDownloadProgress(50, "viacha_south_b");
        assertEquals("progress", shown(row(list, SOUTH)));
        host.activity.onDownloadProgress(-1, "viacha_south_b");
        assertEquals("error", shown(row(list, SOUTH)));
        host.activity.onDownloadProgress(100, "viacha_south_b");
        assertEquals("radio", shown(row(list, SOUTH)));
    }

    @Test
    public void folderWithoutInfoIsDeletedAndNotListed() throws Exception {
        // A folder holding doc.kml but no info file is deleted when the app starts.
        File junk = new File(AppFileUtils.resolveStoragePath(app, "junk"));
        junk.mkdirs();
        new File(junk, "doc.kml").createNewFile();
        start();
        assertFalse(junk.exists());
        RecyclerView list = openSchemes();
        // Only main, north and south are listed; a null result for an empty title shows that no
        // nameless row was added for the junk folder.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(row(list, ""));
    }

    @Test
    public void schemeListErrorsLeaveNoMarkersUntilItCanBeRead() throws Exception {
        // Without permissions the scheme check waits until checkSchemes answers the storage
        // request, so each call can run against a different endpoint.
        host = AppHost.startWithoutPermissions();
        mapOf();
        // An empty served bucket and then a stopped server are two failed scheme-list reads;
        // neither leaves the south marker or finishes the activity, and serving the stub bucket
        // again makes the marker appear.
        File empty = new File(app.getCacheDir(), "bucket");
        empty.mkdirs();
        serve(empty);
        checkSchemes();
        S3StubServer.stop();
        checkSchemes();
        assertNull(at(54.0622));
        assertFalse(host.activity.isFinishing());
        serve(new File("stubs/bucket/fishingplanscheme"));
        checkSchemes();
        waitFor(() -> at(54.0622) != null);
    }

    private static void serve(File bucket) throws Exception {
        // S3StubServer.start with port 0 returns the port it bound, and the endpoint URL built
        // from it is published in the fishingplan.s3.endpoint system property.
        System.setProperty("fishingplan.s3.endpoint",
                "http://127.0.0.1:" + S3StubServer.start(bucket, 0));
    }

    /** Answers the storage permission request (starts the scheme check); waits for its thread. */
    private void checkSchemes() throws Exception {
        // Threads alive before the request are recorded so that only threads started by the
        // permission handler, which carry default "Thread-" names, are joined, each for up to 20
        // seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 1 with result 0 (PERMISSION_GRANTED) is the storage answer that starts the
        // scheme check.
        host.activity.onRequestPermissionsResult(1,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
        idle();
    }

    @Test
    public void schemeThatCannotBeReadDrawsNothingAndNextOneStillShows() throws Exception {
        File north = install("viacha_north", NORTH);
        // a new install key: north stays encrypted under the old one
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("UUID_PREFERENCE")
                .commit();
        start();
        waitFor(() -> titled("Плотина") != null);
        choose(NORTH);
        // Reading north fails with the new key, and nothing is drawn: neither north's markers nor
        // the main markers shown before remain.
        assertNull(titled("Бровка 4 м"));
        assertNull(titled("Плотина"));
        // A deleted doc.kml is a second kind of failed read, and it also draws nothing.
        new File(north, "doc.kml").delete();
        choose(NORTH);
        assertNull(titled("Бровка 4 м"));
        // A failed load does not stop the next choice: choosing main draws Плотина again.
        choose(MAIN);
        assertNotNull(titled("Плотина"));
    }

    private void choose(String title) throws Exception {
        row(openSchemes(), title).performClick();
        // The wait ends once MapFragment's LoaderManager has no running loaders, so the scheme
        // load is finished even when it draws nothing.
        LoaderManager loaders = LoaderManager.getInstance(host.activity.getSupportFragmentManager()
                .findFragmentByTag(MapFragment.TAG));
        waitFor(() -> !loaders.hasRunningLoaders());
    }
}
