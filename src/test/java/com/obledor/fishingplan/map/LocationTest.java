/*
 * Robolectric tests of MapFragment's location features: simulated GPS fixes moving and turning the
 * position marker, the speed text, the GPS-timeout timer, the distance and path tools, the
 * navigation camera, marks shown by zoom with auto zoom, and a denied permission. setUp starts the
 * app without permissions, grants fine location, and captures the fragment, its map and the
 * LocationManager that fixes are simulated on. fix advances the test clock 10 seconds per fix, so
 * consecutive fixes are 10 seconds apart, which the derived speed depends on. Private fragment
 * state such as gpsTimer and map is reached through reflection, and tearDown pauses and stops the
 * activity before stopping the host.
 */
package com.obledor.fishingplan.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obledor.fishingplan.AppHost;
import com.obledor.fishingplan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The map package is instrumented so that its System.currentTimeMillis follows the test clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obledor.fishingplan.map")
public class LocationTest {
    private AppHost host;
    private MapFragment fragment;
    private GoogleMap map;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        host = AppHost.startWithoutPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.grantLocation();
        fragment = (MapFragment) host.activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        AppHost.idle();
        // Locations simulated on this manager are the ones delivered to the app's location
        // service.
        locationManager = (LocationManager) host.locationService.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.controller.pause().stop();
        host.stop();
    }

    private Location fix(double latitude, double longitude, float speed) {
        // The clock moves 10 seconds per fix; with no reported speed, 54.0 to 54.001 latitude is
        // about 111 m in 10 s, which shows as 40.0 км/ч.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A negative speed argument leaves the location without a speed, so the fragment derives
        // speed from distance over time.
        if (speed >= 0)
            location.setSpeed(speed);
        // Wall time and elapsed realtime both come from the advanced test clock, so each fix is
        // later than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        AppHost.idle();
        return location;
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private void tap(double latitude, double longitude) {
        map.performClick(new LatLng(latitude, longitude));
        AppHost.idle();
    }

    private void moveTo(LatLng target, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    private void zoomTo(float zoom) {
        moveTo(map.getCameraPosition().target, zoom);
    }

    private List<Marker> markersAt(LatLng point) {
        List<Marker> found = new ArrayList<>();
        // Positions are compared exactly, so one position can hold several markers, for example
        // the position marker and a distance-line end.
        for (Marker marker : map.getMarkers())
            if (marker.getPosition().latitude == point.latitude && marker.getPosition().longitude == point.longitude)
                found.add(marker);
        return found;
    }

    private void assertLine(LatLng start, LatLng end) {
        assertEquals(1, map.getPolylines().size());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        // Only the first two points of the single polyline are compared, start first, then end.
        assertEquals(Arrays.asList(start.latitude, start.longitude, end.latitude, end.longitude),
                Arrays.asList(points.get(0).latitude, points.get(0).longitude, points.get(1).latitude, points.get(1).longitude));
    }

    private void assertCameraAt(LatLng point) {
        assertEquals(Arrays.asList(point.latitude, point.longitude), Arrays.asList(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude));
    }

    private Timer gpsTimer() throws Exception {
        // gpsTimer is private, so reflection reads the fragment's current timer, which is null
        // after the screen stops.
        Field field = MapFragment.class.getDeclaredField("gpsTimer");
        field.setAccessible(true);
        return (Timer) field.get(fragment);
    }

    /**
     * Timer offers no state query; schedule throws IllegalStateException on a cancelled timer, and
     * on a live one the probe is cancelled at once so it never runs (3600000 ms is one hour).
     */
    private static boolean cancelled(Timer timer) {
        TimerTask probe = new TimerTask() {
            @Override
            public void run() { }
        };
        try {
            timer.schedule(probe, 3600000);
            probe.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static LatLng at(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Test
    public void fixesMoveAndTurnThePositionMarkerShowSpeedAndTheGpsSnackbar() throws Exception {
        // Fixes that come before the map is ready are passed over.
        ReflectionHelpers.setField(fragment, "map", null);
        // These two fixes arrive while map is null; after it is restored the next fix places
        // exactly one position marker.
        fix(53.0, 27.0, 5f);
        fix(53.0, 27.001, 5f);
        ReflectionHelpers.setField(fragment, "map", map);
        Location first = fix(54.0, 27.6, 5f);
        assertEquals(1, markersAt(at(first)).size());
        Location second = fix(54.0, 27.601, 5f);
        List<Marker> moved = markersAt(at(second));
        assertEquals(1, moved.size());
        assertTrue(markersAt(at(first)).isEmpty());
        // The moved marker is rotated to the bearing from the previous fix to this one.
        assertEquals(first.bearingTo(second), moved.get(0).getRotation(), 0.01);
        // A reported speed of 5 m/s is shown as 5 × 3.6 = 18.0 км/ч.
        assertEquals("18.0 км/ч", ((TextView) host.activity.findViewById(R.id.speed_view)).getText().toString());
        // The settings check ran: the granted permission was not asked for again.
        assertEquals(1, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        // With the camera moved away, the location button centres it on the last fix.
        moveTo(new LatLng(53.0, 27.0), 12.5f);
        click(R.id.location_button);
        assertCameraAt(at(second));

        // GpsTimeoutTask is an inner class built with its MapFragment; running it directly shows
        // the "Нет сигнала GPS" snackbar without waiting for the timer.
        Constructor<?> task = Class.forName(MapFragment.class.getName() + "$GpsTimeoutTask")
                .getDeclaredConstructor(MapFragment.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(fragment)).run();
        AppHost.idle();
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(host.activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Нет сигнала GPS"));
    }

    @Test
    public void distanceToolsMeasureFromThePositionAndNavigationTurnsTheCamera() throws Exception {
        Location a = fix(54.0, 27.6, 0f);
        View markButton = host.activity.findViewById(R.id.mark_button);
        // Opening the floating menu moves the mark button up by mark_fab_offset; the one-second
        // clock advance lets the animation finish.
        click(R.id.floating_menu);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AppHost.idle();
        assertEquals(-host.activity.getResources().getDimension(R.dimen.mark_fab_offset), markButton.getTranslationY(), 0.1);

        // The distance tool draws a line from the tapped point to the position, adding a second
        // marker there; later fixes move the line's end, and clicking a mark measures from that
        // mark instead.
        click(R.id.distance_button);
        LatLng point = new LatLng(54.01, 27.61);
        tap(point.latitude, point.longitude);
        assertLine(point, at(a));
        assertEquals(2, markersAt(at(a)).size());
        Location b = fix(54.0, 27.602, 0f);
        assertLine(point, at(b));
        assertEquals(2, markersAt(at(b)).size());
        assertTrue(markersAt(at(a)).isEmpty());
        LatLng mark = new LatLng(54.005, 27.605);
        host.activity.addMark2(new Mark(1, mark));
        host.activity.onPlanChanged();
        map.performMarkerClick(markersAt(mark).get(0));
        assertLine(mark, at(b));

        // Turning the tool off removes the line and the extra marker, leaving only the position
        // marker.
        click(R.id.distance_button);
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(1, markersAt(at(b)).size());

        // Between-points mode asks for a start point, then draws a line between the next two taps.
        click(R.id.distance_between_points_button);
        assertEquals("Укажите начальную точку", ShadowToast.getTextOfLatestToast());
        tap(54.02, 27.62);
        tap(54.03, 27.63);
        assertLine(new LatLng(54.02, 27.62), new LatLng(54.03, 27.63));

        // Navigation centres the camera on the position and turns it to the bearing of the last
        // move, a to b, then follows the next fix, b to c.
        click(R.id.direction_button);
        assertCameraAt(at(b));
        assertEquals(a.bearingTo(b), map.getCameraPosition().bearing, 0.01);
        Location c = fix(54.001, 27.602, 0f);
        assertCameraAt(at(c));
        assertEquals(b.bearingTo(c), map.getCameraPosition().bearing, 0.01);

        // Closing the menu brings the mark button back to translation 0 after its animation.
        click(R.id.floating_menu);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        AppHost.idle();
        assertEquals(0f, markButton.getTranslationY(), 0.1);
    }

    @Test
    public void marksShowOnlyPastTheirZoomThresholdsAndAutoZoomKeepsUserMarksInView() throws Exception {
        // Answering the storage request starts the scheme check, which adds a catalogue marker at
        // 54.0781, 27.5952 since no scheme there is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        host.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        LatLng scheme = new LatLng(54.0781, 27.5952);
        AppHost.waitFor(() -> markersAt(scheme).size() == 1);
        Marker dlc = markersAt(scheme).get(0);
        LatLng point = new LatLng(54.07, 27.6);
        host.activity.addMark2(new Mark(1, point));
        host.activity.onPlanChanged();
        Marker user = markersAt(point).get(0);
        // At the starting zoom of 12.5 the user mark is hidden and the catalogue marker is shown.
        assertEquals(12.5f, map.getCameraPosition().zoom, 0f);
        assertEquals(Arrays.asList(false, true), Arrays.asList(user.isVisible(), dlc.isVisible()));

        float[] zooms = {13.1f, 13.3f, 13.1f, 10.9f, 11.1f, 14f};
        // shown holds (user, catalogue) pairs per zoom: user marks appear between 13.1 and 13.3,
        // catalogue markers between 10.9 and 11.1, and going back down hides them again.
        Boolean[] shown = {false, true, true, true, false, true, false, false, false, true, true, true};
        for (int i = 0; i < zooms.length; i++) {
            zoomTo(zooms[i]);
            assertEquals("zoom " + zooms[i], Arrays.asList(shown[2 * i], shown[2 * i + 1]),
                    Arrays.asList(user.isVisible(), dlc.isVisible()));
        }

        zoomTo(12f);
        // moveCameraTo with false keeps the zoom at 12; with true it raises the zoom to 13.3 so
        // user marks show, and at 15, already above that, it keeps the zoom and only moves the
        // target.
        fragment.moveCameraTo(54.1, 27.7, false);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        fragment.moveCameraTo(54.1, 27.7, true);
        assertEquals(13.3f, map.getCameraPosition().zoom, 0f);
        assertTrue(user.isVisible());
        zoomTo(15f);
        fragment.moveCameraTo(54.2, 27.8, true);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertCameraAt(new LatLng(54.2, 27.8));
    }

    @Test
    public void withoutReportedSpeedTheSpeedIsDistanceOverTime() {
        TextView speed = host.activity.findViewById(R.id.speed_view);
        // The first fix without speed has no earlier fix to compare with, so the text stays empty.
        fix(54.0, 27.6, -1);
        assertEquals("", speed.getText().toString());
        fix(54.001, 27.6, -1);
        assertEquals("40.0 км/ч", speed.getText().toString());
    }

    @Test
    public void pathModeStartsANewPairOnTheThirdClickAndClosingToolsLeavesIt() {
        click(R.id.floating_menu);
        click(R.id.distance_between_points_button);
        // The third tap starts a new pair: the toast asks for the end point and the old line stays
        // until the fourth tap draws the new one.
        tap(54.01, 27.61);
        tap(54.02, 27.62);
        tap(54.03, 27.63);
        assertEquals("Укажите конечную точку", ShadowToast.getTextOfLatestToast());
        assertLine(new LatLng(54.01, 27.61), new LatLng(54.02, 27.62));
        tap(54.04, 27.64);
        assertLine(new LatLng(54.03, 27.63), new LatLng(54.04, 27.64));

        // The fifth tap sets a new start; closing the menu clears the line and leaves path mode,
        // so later taps draw nothing and show no toast.
        tap(54.05, 27.65);
        click(R.id.floating_menu);
        assertTrue(map.getPolylines().isEmpty());
        ShadowToast.reset();
        tap(54.06, 27.66);
        tap(54.07, 27.67);
        assertTrue(map.getPolylines().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachFixRestartsTheGpsTimeoutAndStoppingTheScreenCancelsIt() throws Exception {
        fix(54.0, 27.6, 0f);
        Timer first = gpsTimer();
        assertFalse(cancelled(first));
        // A location broadcast without a fix leaves the same timer in place; only a real fix
        // replaces it and cancels the old one.
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent("ACTION_LOCATION_BROADCAST"));
        AppHost.idle();
        assertEquals(first, gpsTimer());
        fix(54.001, 27.6, 0f);
        Timer second = gpsTimer();
        assertTrue(cancelled(first));
        assertNotEquals(first, second);
        // Stopping the screen cancels the timer and clears the field; start and resume bring the
        // activity back so tearDown can pause and stop it again.
        host.controller.pause().stop();
        assertNull(gpsTimer());
        assertTrue(cancelled(second));
        host.controller.start().resume();
        AppHost.idle();
    }

    @Test
    public void aDeniedPermissionIsAskedAgainAndTheLocationButtonStopsFollowing() {
        fix(54.0, 27.6, 0f);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A denied answer to request code 2 makes the app ask for the permission again with
        // request code 0.
        host.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals(0, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        moveTo(new LatLng(53.0, 27.0), 12.5f);
        // After the denial, the location button no longer moves the camera to the last fix.
        click(R.id.location_button);
        assertCameraAt(new LatLng(53.0, 27.0));
    }
}
