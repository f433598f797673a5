package com.google.android.gms.cast.framework;

/**
 * Stand-in for Google Cast's CastStateListener (a device that can't be had here): hears the
 * CastState change.
 */
public interface CastStateListener {
    void onCastStateChanged(int newState);
}
