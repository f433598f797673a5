package com.google.android.gms.common.images;

import android.net.Uri;

/**
 * Stand-in for Google Play services' WebImage (part of Google Cast, a device that can't be had
 * here): an image by its address.
 */
public class WebImage {

    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
