package com.crashlytics.android.answers;

/**
 * Stand-in for Answers' CustomEvent (part of a crash-reporting service that can't be had here): an
 * event by its name.
 */
public class CustomEvent {

    final String mEventName;

    public CustomEvent(String eventName) {
        mEventName = eventName;
    }
}
