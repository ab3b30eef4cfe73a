// Stand-in for Google Play services' Polyline (host: Play services on a device): it keeps its
// points; a() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class l {
    private final List<l> map;
    private final List<LatLng> points;

    public l(m options, List<l> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    /** remove */
    public void a() {
        map.remove(this);
    }

    /** setZIndex: the placeholder draws nothing to order. */
    public void a(float zIndex) { }

    public List<LatLng> getPoints() {
        return points;
    }
}
