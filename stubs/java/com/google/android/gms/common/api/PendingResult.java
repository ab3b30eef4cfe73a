// Stand-in for Google Play services' PendingResult (host: Play services on a device): the result
// is known at once and goes straight to the callback.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
