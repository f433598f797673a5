package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Answers (the events part of a crash-reporting service that can't be had here): the
 * events it is given are written to the log.
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        // Only logs the event name. Answers would send the event and its attributes to its
        // service.
        Log.i(TAG, "Custom event: " + event.mEventName);
    }
}
