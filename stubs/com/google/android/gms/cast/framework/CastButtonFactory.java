package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

/**
 * Stand-in for Google Cast's CastButtonFactory (a device that can't be had here). It would point
 * the button at Cast receivers; here Cast is the only kind of receiver the route button knows, so
 * it only has the button look again whether a route is there.
 */
public final class CastButtonFactory {

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        mediaRouteButton.refreshRoute();
    }
}
