// Stand-in for Google Play services' Status (host: Play services on a device).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }

    /** The stand-ins never ask for a resolution, so there is none to start. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException { }
}
