package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Google Cast's NotificationOptions (a device that can't be had here): the screen
 * that the cast notification opens.
 */
public class NotificationOptions {

    private String mTargetActivityClassName;

    public static class Builder {

        private final NotificationOptions mOptions = new NotificationOptions();

        public Builder setTargetActivityClassName(String className) {
            mOptions.mTargetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            // Returns one shared object, so later setters alter it, unlike Cast's fresh build.
            return mOptions;
        }
    }
}
