package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's CastDevice (a device that can't be had here): a receiver by its
 * name. Devices come into being when a run or test announces one (CastContext.announceDevice).
 */
public class CastDevice {

    private final String mFriendlyName;

    public CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
