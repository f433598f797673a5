package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (the services app of a device, which can't be had here):
 * an API that a GoogleApiClient is built with, typed by its options.
 */
public final class Api<O> {
}
