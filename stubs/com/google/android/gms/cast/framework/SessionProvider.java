package com.google.android.gms.cast.framework;

/**
 * Stand-in for Google Cast's SessionProvider (a device that can't be had here): a kind of session
 * beside the Cast one. None is made here.
 */
public abstract class SessionProvider {
}
