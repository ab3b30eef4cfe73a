// Stand-in for Google Play services' CameraPosition (host: Play services on a device): b the
// target, c the zoom, e the bearing; the builder a_2 copies a position and sets its bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng b;
    public final float c;
    public final float e;

    public CameraPosition(LatLng target, float zoom, float bearing) {
        b = target;
        c = zoom;
        e = bearing;
    }

    /** builder(camera) */
    public static a_2 a(CameraPosition camera) {
        return new a_2(camera);
    }

    public static final class a_2 {
        private final LatLng target;
        private final float zoom;
        private float bearing;

        a_2(CameraPosition camera) {
            target = camera.b;
            zoom = camera.c;
            bearing = camera.e;
        }

        public a_2 a(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition a() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
