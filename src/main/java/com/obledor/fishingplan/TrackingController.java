/*
 * Extends the map callbacks with starting and stopping tracking.
 */
package com.obledor.fishingplan;

public interface TrackingController extends MapCallbacks {

    void startTracking();
    void stopTracking();
}
