package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the services app of a device, which can't be
 * had here): the outcome of reaching the services. This stand-in's services are always there, so
 * only SUCCESS is ever reported; the other codes are the states that callers branch on.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final String mErrorMessage;

    /**
     * Holds only a message; Play services' ConnectionResult also carries an error code.
     */
    public ConnectionResult(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
