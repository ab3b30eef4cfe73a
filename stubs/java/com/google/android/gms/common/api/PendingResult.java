// Stand-in for Google Play services' PendingResult (host: Play services on a device): the result
// is known at once and goes straight to the callback.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** setResultCallback */
    public void a(l<R> callback) {
        callback.a(result);
    }
}
