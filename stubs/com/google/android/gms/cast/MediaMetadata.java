package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Cast's MediaMetadata (a device that can't be had here): what a receiver
 * shows of the media it plays.
 */
public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";

    private final int mMediaType;
    private final Bundle mValues = new Bundle();
    private final List<WebImage> mImages = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Values and images are stored but cannot be read back. Google's MediaMetadata offers
     * getString and getImages.
     */
    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }
}
