// Stand-in for Google Play services' CameraUpdate (host: Play services on a device): a move to a
// point (keeping the zoom), to a point and zoom, or to a whole CameraPosition.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final CameraPosition position;

    CameraUpdate(LatLng target, float zoom, CameraPosition position) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
    }

    CameraPosition apply(CameraPosition from) {
        if (position != null)
            return position;
        return new CameraPosition(target, Float.isNaN(zoom) ? from.zoom : zoom, from.bearing);
    }
}
