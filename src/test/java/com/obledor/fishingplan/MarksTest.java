/*
 * Runs the app through `AppHost` under Robolectric and checks user map marks end to end. It covers
 * creating, editing, dragging and deleting marks on the map, the marks list, sharing through
 * `FileProvider`, and importing GPX and legacy .dat files. Seed files are written into the app
 * files directory before `start()`, so the app reads them at launch. Assertions then look either
 * at views and draggable markers, or at what is on disk: the raw `usermark.gpx` text or a fresh
 * `UserMarkStore` read.
 */
package com.obledor.fishingplan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.map.Mark;
import com.obledor.fishingplan.map.MarkDetailsFragment;
import com.obledor.fishingplan.map.MarksFragment;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.UserMarkStore;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    /**
     * Set by `start()`; it stays null if a test fails before starting, which `tearDown` checks.
     */
    private AppHost host;
    /**
     * The activity's `GoogleMap`, read by reflection from the map fragment.
     */
    private GoogleMap map;
    private File dir;

    @Before
    public void setUp() {
        // Created up front so that seed files can be written before the app starts. `FileProvider`
        // then has its static `sCache` cleared; that cache outlives a single test, and clearing it
        // makes `getUriForFile` build its path mapping anew.
        dir = new File(AppFileUtils.getAppFilesPath(RuntimeEnvironment.getApplication()));
        dir.mkdirs();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private void start() throws Exception {
        host = AppHost.start();
        // The toast about having no purchased schemes marks the end of start-up. Toasts are then
        // reset, so later `showedToast` checks see only this test's toasts.
        AppHost.waitFor(() -> ShadowToast.showedToast("У вас нет купленых схем"));
        map = ReflectionHelpers.getField(current().getChildFragmentManager().findFragmentById(R.id.map), "map");
        ShadowToast.reset();
    }

    private Fragment current() {
        return host.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Feeds a fake options item with this id to the activity, then idles so fragment changes it
     * triggers are complete before the next assertion.
     */
    private void menu(int id) {
        host.activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        AppHost.idle();
    }

    /**
     * Drawer items must be populated by the shadow before `getChildAt` returns a row; entry 1
     * opens the marks list.
     */
    private void openMarks() {
        ListView list = (ListView) view(R.id.navigation_drawer);
        shadowOf(list).populateItems();
        list.getChildAt(1).performClick();
        AppHost.idle();
    }

    /**
     * A `RecyclerView` binds no children until it is measured and laid out, so a fixed 480x800
     * pass is forced before its texts are collected.
     */
    private List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.marks_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(list, texts);
        return texts;
    }

    /**
     * Only draggable markers count as user marks here.
     */
    private List<Marker> userMarkers() {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.isDraggable()) {
                result.add(marker);
            }
        }
        return result;
    }

    private String gpx() throws Exception {
        return FileUtils.readFileToString(new File(dir, "usermark.gpx"), "UTF-8");
    }

    /**
     * Builds one waypoint line in the same layout the store writes. The description is "d" plus
     * the id, so a row can be traced back to its source id. For example, `wpt(1, "Pike", 54.1,
     * 27.6)` gives a `wpt` element at 54.1, 27.6 with name Pike, desc d1, colour -65536 and id 1.
     */
    private static String wpt(long id, String name, double lat, double lon) {
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>" + name + "</name><desc>d" + id
                + "</desc><color>-65536</color><id>" + id + "</id></wpt>\n";
    }

    /**
     * Nothing is escaped, so callers pass plain names.
     */
    private void writeFile(String name, String wpts) throws Exception {
        FileUtils.write(new File(dir, name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx>\n" + wpts + "</gpx>", "UTF-8");
    }

    /**
     * Reads from disk afresh each call. The assertions compare `keySet` order, so they rely on the
     * map iterating ids in ascending order.
     */
    private Map<Long, Mark> stored() {
        return new UserMarkStore(host.activity).loadLayers(host.activity);
    }

    /**
     * Zero tolerance: coordinates must survive the round trip exactly.
     */
    private static void assertAt(double lat, double lon, LatLng point) {
        assertEquals(lat, point.latitude, 0);
        assertEquals(lon, point.longitude, 0);
    }

    /**
     * Import must start request code 1 with a chooser wrapping `ACTION_GET_CONTENT`. A stream is
     * registered for the URI only when the file exists, so a missing name exercises the
     * unreadable-file path. Pausing before `receiveResult` and resuming after it delivers the
     * result the way it arrives on return from another activity.
     */
    private void pick(String name) throws Exception {
        menu(R.id.action_import);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File file = new File(dir, name);
        Uri uri = FileProvider.getUriForFile(host.activity, "com.obledor.fishingplan", file);
        if (file.exists()) {
            byte[] bytes = FileUtils.readFileToByteArray(file);
            shadowOf(host.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        }
        host.controller.pause();
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        host.controller.resume();
        AppHost.idle();
    }

    @Test
    public void createEditDragAndDeleteMark() throws Exception {
        start();
        Location fix = new Location("gps");
        fix.setLatitude(54.1);
        fix.setLongitude(27.6);
        // The mark button uses the last broadcast fix, which the six-decimal coordinate text then
        // shows.
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(
                new Intent("ACTION_LOCATION_BROADCAST").putExtra("EXTRA_LOCATION", fix));
        AppHost.idle();
        view(R.id.mark_button).performClick();
        AppHost.idle();
        assertTrue(current() instanceof MarkDetailsFragment);
        assertEquals("54.100000, 27.600000", text(R.id.lat_lng));
        ((EditText) view(R.id.mark_name)).setText("Pike");
        ((EditText) view(R.id.mark_description)).setText("deep");
        ViewGroup colors = (ViewGroup) view(R.id.color_chooser);
        // Picks the third swatch; the expected colour is read from index 2 of the same array.
        colors.getChildAt(2).performClick();
        menu(R.id.action_save);
        int color = host.activity.getResources().getIntArray(R.array.colorChooserColors)[2];
        // The first mark in an empty store gets id 1.
        assertTrue(gpx(), gpx().contains("<wpt lat=\"54.1\" lon=\"27.6\"><name>Pike</name><desc>deep</desc><color>"
                + color + "</color><id>1</id></wpt>"));
        assertTrue(current() instanceof MapFragment);
        assertEquals(1, userMarkers().size());
        Marker marker = userMarkers().get(0);
        // Mark visibility switches between zoom 13.1 and 13.2: hidden at 13.1, shown at 13.2.
        assertFalse(marker.isVisible());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.1, 27.6), 13.2f));
        assertTrue(marker.isVisible());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.1, 27.6), 13.1f));
        assertFalse(marker.isVisible());

        // A long press opens details for a new mark there. Long-pressing the coordinates switches
        // to an edit field, and the typed point is saved with an empty name.
        map.performLongClick(new LatLng(54.2, 27.7));
        AppHost.idle();
        assertEquals("54.200000, 27.700000", text(R.id.lat_lng));
        view(R.id.lat_lng).performLongClick();
        ((EditText) view(R.id.lat_lng_edit)).setText("54.25, 27.75");
        menu(R.id.action_save);
        assertTrue(gpx(), gpx().contains("<wpt lat=\"54.25\" lon=\"27.75\"><name></name>"));

        // The only draggable marker at this point is Pike, so the drag rewrites Pike's coordinates
        // in the file.
        map.performMarkerDrag(userMarkers().get(0), new LatLng(54.3, 27.8));
        assertTrue(gpx(), gpx().contains("<wpt lat=\"54.3\" lon=\"27.8\"><name>Pike</name>"));

        map.performMarkerClick(userMarkers().get(0));
        AppHost.idle();
        assertEquals("Pike", text(R.id.mark_name));
        // Deleting Pike leaves the unnamed mark as the single user marker.
        menu(R.id.action_delete);
        assertFalse(gpx().contains("Pike"));
        assertEquals(1, userMarkers().size());
    }

    @Test
    public void marksListShowsOpensAndAddsMarks() throws Exception {
        writeFile("usermark.gpx", wpt(1, "Pike", 54.1, 27.6) + wpt(2, "Perch", 54.2, 27.7));
        start();
        openMarks();
        // Each row contributes its name, then its description.
        assertEquals(Arrays.asList("Pike", "d1", "Perch", "d2"), rows());
        ((RecyclerView) view(R.id.marks_list)).getChildAt(1).performClick();
        AppHost.idle();
        assertTrue(current() instanceof MapFragment);
        assertAt(54.2, 27.7, map.getCameraPosition().target);
        assertTrue(map.getCameraPosition().zoom >= 13.2f);
        assertEquals(2, userMarkers().size());
        assertTrue(userMarkers().get(1).isVisible());

        openMarks();
        ((RecyclerView) view(R.id.marks_list)).getChildAt(0).findViewById(R.id.mark_icon).performClick();
        AppHost.idle();
        assertEquals("Pike", text(R.id.mark_name));
        assertEquals("Метка", host.activity.getSupportActionBar().getTitle());
        menu(android.R.id.home);
        assertTrue(current() instanceof MarksFragment);
        menu(R.id.action_add);
        assertEquals("0.000000, 0.000000", text(R.id.lat_lng));
        assertEquals("Новая метка", host.activity.getSupportActionBar().getTitle());
    }

    @Test
    public void shareSendsMarksFileThroughFileProvider() throws Exception {
        writeFile("usermark.gpx", wpt(1, "Pike", 54.1, 27.6));
        start();
        openMarks();
        // Share must start a chooser wrapping `ACTION_SEND` with the file as `EXTRA_STREAM`. The
        // provider query reports its name and size; comparing the size with the string length
        // holds because the seed text is ASCII.
        menu(R.id.action_share);
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor cursor = host.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("usermark.gpx", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(gpx().length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void importAddsMarksWithNewIdsAndReportsUnreadableFile() throws Exception {
        // The stored ids are 3 and 2, and the picked file reuses ids 1 and 2. Imports get 4 and 5,
        // the next ids after the highest (3), in file order. Their descriptions d1 and d2 still
        // show the source ids, so only the id changes, and rows then sort by id: Perch 2, Pike 3,
        // Bream 4, Roach 5.
        writeFile("usermark.gpx", wpt(3, "Pike", 54.1, 27.6) + wpt(2, "Perch", 54.2, 27.7));
        start();
        writeFile("picked.gpx", wpt(1, "Bream", 54.3, 27.8) + wpt(2, "Roach", 54.4, 27.9));
        openMarks();
        pick("picked.gpx");
        assertEquals(Arrays.asList("Perch", "d2", "Pike", "d3", "Bream", "d1", "Roach", "d2"), rows());
        Map<Long, Mark> marks = stored();
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L), new ArrayList<>(marks.keySet()));
        assertEquals("Roach", marks.get(5L).getName());
        assertEquals(54.4, marks.get(5L).getLatLng().latitude, 0);

        // No stream is registered for this name, so the failure toast appears and the store stays
        // at four.
        pick("missing.gpx");
        assertTrue(ShadowToast.showedToast(host.activity.getString(R.string.failed_open_file)));
        assertEquals(4, stored().size());

        // indented markup and other elements in a waypoint; a name without an extension
        writeFile("indented.gpx", "<wpt lat=\"54.5\" lon=\"28.0\">\n  <ele>120</ele>\n  <name>Tench</name>\n"
                + "  <desc>d1</desc>\n  <color>-65536</color>\n  <id>1</id>\n</wpt>\n");
        // Tench takes id 6, one past 5. Picking "marks", which was never written, adds nothing, so
        // five marks remain.
        pick("indented.gpx");
        pick("marks");
        assertEquals("Tench", stored().get(6L).getName());
        assertEquals(5, stored().size());
    }

    @Test
    public void legacyDatIsMigratedAtStartAndImportedWithNewIds() throws Exception {
        // The legacy file is read and deleted at start. Its ids 7 and 9 become 1 and 2, and its
        // null name and description become empty strings.
        FileUtils.writeByteArrayToFile(new File(dir, "usermark.dat"), dat());
        start();
        assertFalse(new File(dir, "usermark.dat").exists());
        Map<Long, Mark> marks = stored();
        assertEquals(Arrays.asList(1L, 2L), new ArrayList<>(marks.keySet()));
        assertEquals("Yama", marks.get(1L).getName());
        assertEquals("deep <6m> & steep", marks.get(1L).getDescription());
        assertAt(54.07, 27.61, marks.get(1L).getLatLng());
        assertEquals(0xFF0000FF, marks.get(1L).getColor());
        assertEquals("", marks.get(2L).getName());
        assertEquals("", marks.get(2L).getDescription());
        assertEquals(-16711936, marks.get(2L).getColor());

        // The same data imported later gets ids 3 and 4, after the highest stored id.
        FileUtils.writeByteArrayToFile(new File(dir, "old.dat"), dat());
        openMarks();
        pick("old.dat");
        marks = stored();
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), new ArrayList<>(marks.keySet()));
        assertEquals("Yama", marks.get(3L).getName());
        assertEquals(54.08, marks.get(4L).getLatLng().latitude, 0);
    }

    @Test
    public void gpxKeepsSpecialCharactersColoursAndIds() throws Exception {
        start();
        // Markup characters, quotes, an entity-like text, a newline and nine-decimal coordinates
        // must all read back unchanged.
        Mark mark = new Mark(42, "<Fish & \"Chips\">", "a<b> &amp; 'c'\nnext", new LatLng(-33.123456789, 151.987654321));
        mark.setColor(-16776961);
        host.activity.addMark(mark);
        // Added after id 42, yet the keys come back as 7 then 42; a mark built without a name
        // reads back as "".
        host.activity.addMark(new Mark(7, new LatLng(1, 2)));
        Map<Long, Mark> marks = stored();
        assertEquals(Arrays.asList(7L, 42L), new ArrayList<>(marks.keySet()));
        Mark read = marks.get(42L);
        assertEquals(mark.getName(), read.getName());
        assertEquals(mark.getDescription(), read.getDescription());
        assertEquals(-16776961, read.getColor());
        assertAt(-33.123456789, 151.987654321, read.getLatLng());
        assertEquals("", marks.get(7L).getName());
    }

    @Test
    public void invalidCoordinatesAreRejected() throws Exception {
        start();
        map.performLongClick(new LatLng(10, 20));
        AppHost.idle();
        view(R.id.lat_lng).performLongClick();
        EditText edit = (EditText) view(R.id.lat_lng_edit);
        String invalid = host.activity.getString(R.string.invalid_latlng);
        // Rejected inputs are latitude above 90, longitude below -180, non-numeric text, a pair
        // without a space after the comma, and empty text. Each one shows the toast and keeps the
        // details screen open.
        for (String bad : new String[]{"90.5, 0", "0, -180.1", "x, 1", "10,20", ""}) {
            ShadowToast.reset();
            edit.setText(bad);
            menu(R.id.action_save);
            assertTrue(bad, ShadowToast.showedToast(invalid));
            assertTrue(current() instanceof MarkDetailsFragment);
        }
        ShadowToast.reset();
        // Moving focus away from the field also validates it. Nothing has been saved yet, so the
        // file does not exist.
        edit.setText("-91, 0");
        edit.requestFocus();
        view(R.id.mark_name).requestFocus();
        assertTrue(ShadowToast.showedToast(invalid));
        assertFalse(new File(dir, "usermark.gpx").exists());
        // The bounds -90 and 180 are accepted, and the first saved mark gets id 1.
        edit.setText("-90, 180");
        menu(R.id.action_save);
        assertAt(-90, 180, stored().get(1L).getLatLng());
    }

    @Test
    public void newMarkTakesIdAfterHighest() throws Exception {
        // Stored ids are 5 and 2, so the new mark gets 6 (highest plus one), not 3 (count plus
        // one).
        writeFile("usermark.gpx", wpt(5, "Pike", 54.1, 27.6) + wpt(2, "Perch", 54.2, 27.7));
        start();
        map.performLongClick(new LatLng(54.3, 27.8));
        AppHost.idle();
        menu(R.id.action_save);
        Map<Long, Mark> marks = stored();
        assertEquals(Arrays.asList(2L, 5L, 6L), new ArrayList<>(marks.keySet()));
        assertEquals("Pike", marks.get(5L).getName());
    }

    // The mark count in a serialization stream, then each mark in the order UserMarkStore.readDatFile reads it
    private static byte[] dat() throws Exception {
        // The count goes through `ObjectOutputStream` so the bytes begin with the serialization
        // header. Flushing before the `DataOutputStream` writes to the same buffer keeps the count
        // ahead of the raw bytes that follow.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream header = new ObjectOutputStream(bytes);
        header.writeInt(2);
        header.flush();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{0x78, 0x70});
        // Mark with id 7 has text fields and a blue colour; mark with id 9 has null text and is
        // asserted as green after migration.
        datMark(out, 7, "Yama", "deep <6m> & steep", 54.07, 27.61, 0xFF0000FF);
        out.write(new byte[]{0x73, 0x71, 0x00, 0x7E, 0x00, 0x00});
        datMark(out, 9, null, null, 54.08, 27.62, -16711936);
        return bytes.toByteArray();
    }

    /**
     * Writes the fields in the order the reader expects: id, two fixed doubles that no assertion
     * checks, name, description, latitude, longitude, colour.
     */
    private static void datMark(DataOutputStream out, long id, String name, String desc, double lat,
                                double lon, int color) throws Exception {
        out.writeLong(id);
        out.writeDouble(1);
        out.writeDouble(2);
        for (String text : new String[]{name, desc}) {
            // A null string is written as a fixed byte sequence in place of a marker byte and
            // `writeUTF` text.
            if (text == null) {
                out.write(new byte[]{0x71, 0x00, 0x7E, 0x00, 0x02});
            } else {
                out.writeByte(0x74);
                out.writeUTF(text);
            }
        }
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeInt(color);
    }
}
