// Stand-in for Google Play services' LocationSettingsResult (host: Play services on a device).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    /** There are no device states to report. */
    public void getLocationSettingsStates() { }
}
