/*
 * Callbacks through which a Google sign-in reports its access and id tokens, an error message, or
 * sign-out.
 */
package com.dalmeria.studio.social.listeners;

/**
 * What GoogleAuthHelper tells its owner about a Google sign-in and sign-out.
 */
public interface GoogleAuthSocialListener {
    void onSignInSuccess(String accessToken, String idToken);

    void onSignInError(String message);

    void signOut();
}
