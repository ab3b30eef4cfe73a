/*
 * Declares map operations that the mark, plan and tracking interfaces all extend.
 */
package com.obledor.fishingplan;

import com.google.android.gms.maps.model.LatLng;

public interface MapCallbacks {

    void addPoint(LatLng location);
    void setMarkerMode(boolean enabled);
    void clearMap();
    void handleBackPress();
}
