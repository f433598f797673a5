/*
 * Callbacks through which a Facebook sign-in reports its token and user id, an error message, or
 * sign-out.
 */
package com.dalmeria.studio.social.listeners;

/**
 * What FacebookHelper tells its owner about a Facebook sign-in and sign-out.
 */
public interface FacebookSocialListener {
    void onSignInSuccess(String accessToken, String userId);

    void onSignInError(String message);

    void signOut();
}
