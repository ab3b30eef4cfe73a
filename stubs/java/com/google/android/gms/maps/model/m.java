// Stand-in for Google Play services' PolylineOptions (host: Play services on a device); colour,
// width and geodesic are taken and not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class m {
    final List<LatLng> points = new ArrayList<>();

    public m a(LatLng point) {
        points.add(point);
        return this;
    }

    public m f(int color) {
        return this;
    }

    public m a(float width) {
        return this;
    }

    public m a(boolean geodesic) {
        return this;
    }
}
