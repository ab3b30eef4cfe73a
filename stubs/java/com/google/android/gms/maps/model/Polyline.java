// Stand-in for Google Play services' Polyline (host: Play services on a device): it keeps its
// points; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public void remove() {
        map.remove(this);
    }

    /** The placeholder draws nothing to order. */
    public void setZIndex(float zIndex) { }

    public List<LatLng> getPoints() {
        return points;
    }
}
