// Stand-in for Google Play services' BitmapDescriptor (host: Play services on a device); the
// placeholder map draws no icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() { }
}
