// Stand-in for Google Play services' MarkerOptions (host: Play services on a device); the icon
// and anchor are taken and not drawn.
package com.google.android.gms.maps.model;

public final class h {
    LatLng position;
    float rotation;
    String title;

    public h a(LatLng position) {
        this.position = position;
        return this;
    }

    public h a(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public h a(a_2 icon) {
        return this;
    }

    public h a(float anchorU, float anchorV) {
        return this;
    }

    public h title(String title) {
        this.title = title;
        return this;
    }
}
