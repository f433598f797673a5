package com.google.android.gms.auth;

/**
 * Stand-in for Google Sign-In's UserRecoverableAuthException (a sign-in service that can't be had
 * here): a token that the user could still grant.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    /**
     * Carries no intent. Google's class returns, through getIntent, the screen that lets the user
     * grant access.
     */
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
