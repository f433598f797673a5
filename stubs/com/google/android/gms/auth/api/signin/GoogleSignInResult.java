package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's GoogleSignInResult (a sign-in service that can't be had here):
 * the account of a sign-in that succeeded, or the status of one that did not.
 */
public class GoogleSignInResult {

    private final GoogleSignInAccount mSignInAccount;
    private final Status mStatus;

    GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
        mSignInAccount = signInAccount;
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }

    public Status getStatus() {
        return mStatus;
    }
}
