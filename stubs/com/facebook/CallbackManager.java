package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Stand-in for Facebook Login's CallbackManager (a sign-in service that can't be had here). The
 * login screen would return its result to the activity; the activity hands it here, and the
 * registered login callback hears it: a result with a token is a login (token and user id), a
 * cancelled one a cancel, any other an error. A run or test returns the login screen's result in
 * its place (resultIntent).
 */
public class CallbackManager {

    /** The request code that a login is started for a result with. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static final String EXTRA_TOKEN = "access_token";
    private static final String EXTRA_USER_ID = "user_id";

    private FacebookCallback<LoginResult> mLoginCallback;

    /** In the login screen's place: the result intent of a login as the given user. */
    public static Intent resultIntent(String token, String userId) {
        return new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, userId);
    }

    /** Called by LoginManager.registerCallback. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null)
            return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_CANCELED)
            mLoginCallback.onCancel();
        else if (resultCode == Activity.RESULT_OK && token != null)
            mLoginCallback.onSuccess(new LoginResult(new AccessToken(token, data.getStringExtra(EXTRA_USER_ID))));
        else
            mLoginCallback.onError(new FacebookException("Login returned no access token"));
        return true;
    }

    /**
     * Here create returns this class. In the Facebook SDK, CallbackManager is an interface, and
     * the factory returns an implementation of it.
     */
    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
