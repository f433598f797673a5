package com.google.android.gms.cast.framework;

/**
 * Stand-in for Google Cast's CastState (a device that can't be had here): whether any receiver is
 * there, and whether a session to one is up.
 */
public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    /**
     * Google's CastState also has CONNECTING, which this stub leaves out.
     */
    public static final int CONNECTED = 4;
}
