// Stand-in for Google Play services' BitmapDescriptorFactory (host: Play services on a device).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b_2 {
    /** fromBitmap */
    public static a_2 a(Bitmap bitmap) {
        return new a_2();
    }
}
