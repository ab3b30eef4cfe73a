// Stand-in for Google Play services' GoogleMap (host: Play services on a device). It keeps the
// markers and polylines put on it and its camera, and draws nothing. Moves end at once at the new
// position; the perform* methods let a test give the input a user would give on a real map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f);
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLongClickListener longClickListener;
    private OnMapClickListener clickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap() { }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraMoveListener != null)
            cameraMoveListener.onCameraMove();
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    /** The placeholder has nothing to animate, so it moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /** The placeholder has one look for every type. */
    public void setMapType(int mapType) { }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, shown or hidden, that were not removed. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The polylines on the map that were not removed. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    public void performClick(LatLng point) {
        if (clickListener != null)
            clickListener.onMapClick(point);
    }

    public void performLongClick(LatLng point) {
        if (longClickListener != null)
            longClickListener.onMapLongClick(point);
    }

    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null)
            markerClickListener.onMarkerClick(marker);
    }

    /** Drags a draggable marker to the point: start, move, end. */
    public void performMarkerDrag(Marker marker, LatLng point) {
        if (!marker.isDraggable())
            return;
        if (markerDragListener != null)
            markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(point);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDrag(Marker marker);
    }
}
