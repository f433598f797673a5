package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Sign-In's GoogleSignInApi (a sign-in service that can't be had here). The
 * sign-in intent is started for a result; the sign-in screen would return the chosen account in
 * its result intent, and a run or test returns that intent in its place (resultIntent). No result
 * intent, or one without an account, is a sign-in that did not happen. The stand-in keeps no
 * signed-in state, so signing out and revoking always succeed.
 */
public class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_ID_TOKEN = "id_token";

    /** In the sign-in screen's place: the result intent of a sign-in to the given account. */
    public static Intent resultIntent(String email, String idToken) {
        return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_ID_TOKEN, idToken);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        // Ignores the client and its sign-in options, so what comes back depends only on the
        // result intent, not on whether an e-mail or id token was asked for.
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
            return new GoogleSignInResult(null, new Status(false, "Sign-in was cancelled or failed"));
        return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra(EXTRA_ID_TOKEN)), new Status(true, null));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(true, null));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(true, null));
    }
}
