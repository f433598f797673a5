package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Google Cast's CastMediaOptions (a device that can't be had here): the notification
 * and the expanded controller screen of a cast.
 */
public class CastMediaOptions {

    private NotificationOptions mNotificationOptions;
    private String mExpandedControllerActivityClassName;

    public static class Builder {

        private final CastMediaOptions mOptions = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            mOptions.mNotificationOptions = notificationOptions;
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            mOptions.mExpandedControllerActivityClassName = className;
            return this;
        }

        public CastMediaOptions build() {
            // Returns the builder's one object, so later setters alter options already built,
            // unlike Cast, whose build() makes a new one.
            return mOptions;
        }
    }
}
