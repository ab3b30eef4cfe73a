// Stand-in for Google Play services' CameraUpdateFactory (host: Play services on a device).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    /** newLatLng */
    public static a_2 a(LatLng target) {
        return new a_2(target, Float.NaN, null);
    }

    /** newLatLngZoom */
    public static a_2 a(LatLng target, float zoom) {
        return new a_2(target, zoom, null);
    }

    /** newCameraPosition */
    public static a_2 a(CameraPosition position) {
        return new a_2(null, Float.NaN, position);
    }
}
