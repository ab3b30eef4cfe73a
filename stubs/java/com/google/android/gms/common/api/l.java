// Stand-in for Google Play services' ResultCallback (host: Play services on a device).
package com.google.android.gms.common.api;

public interface l<R> {
    void a(R result);
}
