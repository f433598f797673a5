package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for Google Cast's OptionsProvider (a device that can't be had here): the app class,
 * named in the manifest's meta-data, that CastContext takes its options from.
 */
public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
