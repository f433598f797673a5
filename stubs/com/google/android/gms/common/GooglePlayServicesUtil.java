package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil (the services app of a device, which
 * can't be had here): the services report themselves available.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, unlike Play services.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
