package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * Stand-in for Google Cast's CastOptions (a device that can't be had here): the receiver app that
 * sessions would launch and the media options.
 */
public class CastOptions {

    private String mReceiverApplicationId;
    private CastMediaOptions mCastMediaOptions;

    public static class Builder {

        private final CastOptions mOptions = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mOptions.mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            mOptions.mCastMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return mOptions;
        }
    }
}
