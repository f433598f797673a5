package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for Google Sign-In's GoogleSignInAccount (a sign-in service that can't be had here):
 * the account that a sign-in returned, by its e-mail and id token.
 */
public class GoogleSignInAccount {

    private static final String ACCOUNT_TYPE = "com.google";

    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String email, String idToken) {
        mEmail = email;
        mIdToken = idToken;
    }

    public Account getAccount() {
        return new Account(mEmail, ACCOUNT_TYPE);
    }

    public String getIdToken() {
        return mIdToken;
    }
}
