package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (a crash-reporting service that can't be had here): what it is given is
 * written to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        // Only writes the throwable to the error log. Crashlytics would record it as a non-fatal
        // report for its service.
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
