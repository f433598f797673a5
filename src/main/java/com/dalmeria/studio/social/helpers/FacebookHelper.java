/*
 * Wraps the Facebook login SDK and reports sign-in results to a FacebookSocialListener. The
 * constructor registers a login callback with a new CallbackManager on the shared LoginManager. A
 * sign-in method then starts login from an activity or fragment. The host must pass its activity
 * result to onActivityResult so the CallbackManager can fire that callback.
 */
package com.dalmeria.studio.social.helpers;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dalmeria.studio.social.listeners.FacebookSocialListener;
import com.ixralor.AppActivity;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {

    /**
     * Read permissions requested when a sign-in method is called without a list.
     */
    private final String[] defaultReadPermissions = new String[]{"public_profile", "user_friends", "email"};
    private CallbackManager mCallBackManager;

    private FacebookSocialListener mFacebookSocialListener;

    public FacebookHelper(FacebookSocialListener facebookSocialListener) {
        mFacebookSocialListener = facebookSocialListener;
        mCallBackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallBackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The listener gets the access token string and the Facebook user id taken from
                // the same AccessToken.
                mFacebookSocialListener.onSignInSuccess(loginResult.getAccessToken().getToken(),
                        loginResult.getAccessToken().getUserId());
            }

            // A cancelled login reaches the listener through onSignInError with a fixed message,
            // the same path as an SDK error.
            @Override
            public void onCancel() {
                mFacebookSocialListener.onSignInError("Problem while trying to sign in");
            }

            @Override
            public void onError(FacebookException e) {
                mFacebookSocialListener.onSignInError(e.getMessage());
            }
        });
    }

    public void signInActivity(AppActivity activity, List<String> readPermissions) {
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    public void signInActivity(AppActivity activity) {
        signInActivity(activity, Arrays.asList(defaultReadPermissions));
    }

    public void signInFragment(Fragment fragment, List<String> readPermissions) {
        LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
    }

    public void signInFragment(Fragment fragment) {
        signInFragment(fragment, Arrays.asList(defaultReadPermissions));
    }

    /**
     * Notifies the listener right after asking the SDK to log out; no result is awaited.
     */
    public void signOut() {

        LoginManager.getInstance().logOut();
        mFacebookSocialListener.signOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        mCallBackManager.onActivityResult(requestCode, resultCode, data);
    }
}
