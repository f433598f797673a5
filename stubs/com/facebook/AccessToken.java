package com.facebook;

/**
 * Stand-in for Facebook Login's AccessToken (a sign-in service that can't be had here): the token
 * of a login and the id of the user it is for.
 */
public class AccessToken {

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
