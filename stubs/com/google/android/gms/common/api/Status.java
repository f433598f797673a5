package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (the services app of a device, which can't be had
 * here): whether a request succeeded, with its message.
 */
public class Status {

    private final boolean mSuccess;
    private final String mStatusMessage;

    /**
     * Built from a flag, not from Play services' status code.
     */
    public Status(boolean success, String statusMessage) {
        mSuccess = success;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
