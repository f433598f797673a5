package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult (the services app of a device, which can't be
 * had here). The stand-in services answer at once, so the result is ready and a callback set on
 * it hears it right away.
 */
public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
