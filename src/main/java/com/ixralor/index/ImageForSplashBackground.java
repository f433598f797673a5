/*
 * A full-screen "match" image for the splash background, sized from the context's screen width and
 * height at construction.
 */
package com.ixralor.index;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

public class ImageForSplashBackground extends ImageRecord
{
    private static final long serialVersionUID = 1L;

    public ImageForSplashBackground(Context context, String URL)
    {
        super(URL, getScreenWidth(context), getScreenHeight(context), false, "match");
    }
}
