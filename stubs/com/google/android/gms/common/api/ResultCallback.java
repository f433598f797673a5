package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' ResultCallback (the services app of a device, which can't be
 * had here): hears the result of a request.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
