package com.google.android.gms.auth;

/**
 * Stand-in for Google Sign-In's GoogleAuthException (a sign-in service that can't be had here):
 * a token could not be had.
 */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
