package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Sign-In's GoogleAuthUtil (a sign-in service that can't be had here). An
 * OAuth access token is issued by Google's servers for an account held by the device's account
 * service; neither is here, so no token can be had and the request fails as the service reports
 * it.
 */
public class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("No Google account service here to issue a token for " + account.name);
    }
}
