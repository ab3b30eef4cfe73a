// Stand-in for Google Play services' GoogleMap (host: Play services on a device). It keeps the
// markers and polylines put on it and its camera, and draws nothing. Moves end at once at the new
// position; the perform* methods let a test give the input a user would give on a real map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    private final List<com.google.android.gms.maps.model.g> markers = new ArrayList<>();
    private final List<com.google.android.gms.maps.model.l> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f);
    private b_2 cameraIdleListener;
    private c_3 cameraMoveListener;
    private d_2 markerClickListener;
    private e longClickListener;
    private f clickListener;
    private g markerDragListener;

    c_2() { }

    /** moveCamera */
    public void b(a_2 update) {
        camera = update.apply(camera);
        if (cameraMoveListener != null)
            cameraMoveListener.j();
        if (cameraIdleListener != null)
            cameraIdleListener.i();
    }

    /** animateCamera: the placeholder has nothing to animate, so it moves at once. */
    public void a(a_2 update) {
        b(update);
    }

    public CameraPosition b() {
        return camera;
    }

    public UiSettings c() {
        return uiSettings;
    }

    /** clear */
    public void a() {
        markers.clear();
        polylines.clear();
    }

    /** setMapType: the placeholder has one look for every type. */
    public void a(int mapType) { }

    public void a(b_2 listener) {
        cameraIdleListener = listener;
    }

    public void a(c_3 listener) {
        cameraMoveListener = listener;
    }

    public void a(d_2 listener) {
        markerClickListener = listener;
    }

    public void a(e listener) {
        longClickListener = listener;
    }

    public void a(f listener) {
        clickListener = listener;
    }

    public void a(g listener) {
        markerDragListener = listener;
    }

    /** addMarker */
    public com.google.android.gms.maps.model.g a(com.google.android.gms.maps.model.h options) {
        com.google.android.gms.maps.model.g marker = new com.google.android.gms.maps.model.g(options, markers);
        markers.add(marker);
        return marker;
    }

    /** addPolyline */
    public com.google.android.gms.maps.model.l a(com.google.android.gms.maps.model.m options) {
        com.google.android.gms.maps.model.l polyline = new com.google.android.gms.maps.model.l(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, shown or hidden, that were not removed. */
    public List<com.google.android.gms.maps.model.g> getMarkers() {
        return markers;
    }

    /** The polylines on the map that were not removed. */
    public List<com.google.android.gms.maps.model.l> getPolylines() {
        return polylines;
    }

    public void performClick(LatLng point) {
        if (clickListener != null)
            clickListener.b(point);
    }

    public void performLongClick(LatLng point) {
        if (longClickListener != null)
            longClickListener.a(point);
    }

    public void performMarkerClick(com.google.android.gms.maps.model.g marker) {
        if (markerClickListener != null)
            markerClickListener.a(marker);
    }

    /** Drags a draggable marker to the point: start, move, end. */
    public void performMarkerDrag(com.google.android.gms.maps.model.g marker, LatLng point) {
        if (!marker.isDraggable())
            return;
        if (markerDragListener != null)
            markerDragListener.a(marker);
        marker.a(point);
        if (markerDragListener != null) {
            markerDragListener.c(marker);
            markerDragListener.b(marker);
        }
    }

    /** OnCameraIdleListener */
    public interface b_2 {
        void i();
    }

    /** OnCameraMoveListener */
    public interface c_3 {
        void j();
    }

    /** OnMarkerClickListener */
    public interface d_2 {
        boolean a(com.google.android.gms.maps.model.g marker);
    }

    /** OnMapLongClickListener */
    public interface e {
        void a(LatLng point);
    }

    /** OnMapClickListener */
    public interface f {
        void b(LatLng point);
    }

    /** OnMarkerDragListener: a start, b end, c drag. */
    public interface g {
        void a(com.google.android.gms.maps.model.g marker);

        void b(com.google.android.gms.maps.model.g marker);

        void c(com.google.android.gms.maps.model.g marker);
    }
}
