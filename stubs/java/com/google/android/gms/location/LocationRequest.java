// Stand-in for Google Play services' LocationRequest (host: Play services on a device); it is only
// handed to the settings check, which answers the same for every request.
package com.google.android.gms.location;

public final class LocationRequest {
    /** create */
    public static LocationRequest c() {
        return new LocationRequest();
    }

    /** setPriority */
    public LocationRequest f(int priority) {
        return this;
    }

    /** setInterval */
    public LocationRequest c(long millis) {
        return this;
    }

    /** setFastestInterval */
    public LocationRequest b(long millis) {
        return this;
    }
}
