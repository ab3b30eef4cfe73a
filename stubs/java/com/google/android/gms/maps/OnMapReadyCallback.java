// Stand-in for Google Play services' OnMapReadyCallback (host: Play services on a device).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
