// Stand-in for Google Play services' ResultCallback (host: Play services on a device).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
