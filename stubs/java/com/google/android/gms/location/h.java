// Stand-in for Google Play services' LocationSettingsResult (host: Play services on a device).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class h {
    private final Status status;

    public h(Status status) {
        this.status = status;
    }

    /** getStatus */
    public Status a() {
        return status;
    }

    /** getLocationSettingsStates: there are no device states to report. */
    public void b() { }
}
