// Stand-in for Google Play services' ConnectionResult (host: Play services on a device).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String message;

    public ConnectionResult(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
