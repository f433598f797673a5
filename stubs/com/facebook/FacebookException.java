package com.facebook;

/**
 * Stand-in for Facebook Login's FacebookException (a sign-in service that can't be had here): a
 * login that failed.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
