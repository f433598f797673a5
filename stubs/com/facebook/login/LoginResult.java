package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook Login's LoginResult (a sign-in service that can't be had here): the access
 * token of a login.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
