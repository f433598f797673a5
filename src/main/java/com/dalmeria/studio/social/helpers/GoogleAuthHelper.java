/*
 * Signs users in with Google through a GoogleApiClient and reports a token pair or an error to a
 * GoogleAuthSocialListener. The constructor builds a client auto-managed by the host activity.
 * signInActivity or signInFragment launch the sign-in screen with request code 111, and the host
 * must pass its activity result to onActivityResult. A successful result is turned into an OAuth
 * access token on a background thread before the listener is called. signOut connects the client,
 * signs out and revokes the app's access.
 */
package com.dalmeria.studio.social.helpers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.dalmeria.studio.social.listeners.GoogleAuthSocialListener;
import com.ixralor.AppActivity;

import java.io.IOException;

import rs.dalmeria.debug.LogCat;

public class GoogleAuthHelper implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Request code for the sign-in screen; onActivityResult ignores results with any other code.
     */
    private final int SIGN_IN = 111;
    /**
     * Scope string handed to GoogleAuthUtil.getToken, asking for profile and email access in the
     * oauth2: prefix form.
     */
    private final String SCOPES = "oauth2:profile email";
    private GoogleApiClient mGoogleApiClient;
    private GoogleAuthSocialListener mGoogleAuthSocialListener;
    private FragmentActivity mContext;
    private String mClientId;

    public GoogleAuthHelper(FragmentActivity context, GoogleAuthSocialListener googleAuthSocialListener, String clientId) {
        mContext = context;
        mGoogleAuthSocialListener = googleAuthSocialListener;
        mClientId = clientId;
        initGoogleApiClient();
    }

    /**
     * Called by the auto-managed client when it cannot connect; its message is passed on as a
     * sign-in error.
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (mGoogleAuthSocialListener != null)
            mGoogleAuthSocialListener.onSignInError(connectionResult.getErrorMessage());
    }

    /**
     * enableAutoManage ties the client's connect and disconnect to the activity's start and stop
     * and reports failures to onConnectionFailed.
     */
    private void initGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .enableAutoManage(mContext, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, getGoogleSignInOptions())
                .build();
    }

    /**
     * An ID token is requested only for a non-null, non-empty client id; without one, the id token
     * handed to the listener is null.
     */
    private GoogleSignInOptions getGoogleSignInOptions() {
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (mClientId != null && !mClientId.isEmpty())
            gso.requestIdToken(mClientId);

        return gso.build();
    }

    public void signInActivity(AppActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, SIGN_IN);
    }

    public void signInFragment(Fragment fragment) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        fragment.startActivityForResult(signInIntent, SIGN_IN);
    }

    /**
     * The sign-out calls need a connected client, so the work happens in onConnected;
     * GoogleApiClient calls onConnected at once when a callback is registered on an already
     * connected client.
     */
    public void signOut() {
        mGoogleApiClient.connect();
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Signs out once: a later reconnect of the auto-managed client does not repeat it.
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                if (mGoogleApiClient.isConnected()){
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                            LogCat.debug("Google SignOut success!");
                                if (mGoogleAuthSocialListener != null) {
                                    mGoogleAuthSocialListener.signOut();
                                }
                            }
                        }
                    });
                }

                // Runs whether or not the isConnected check above passed; its outcome is only
                // logged and never reaches the listener.
                Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if(status.isSuccess()){
                            LogCat.debug("Google: User access revoked!");
                        }
                        else{
                            LogCat.debug("Google: User access not revoked!");
                        }
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int cause) {
                LogCat.debug("Google API Client Connection Suspended");
            }
        });
    }

    /**
     * Signs out with the client as it is, without connecting it first, and hands the result to the
     * caller's callback instead of the listener.
     */
    public void signOut(ResultCallback<Status> callback) {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGN_IN) {
            final GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (googleSignInResult.isSuccess()) {

                // GoogleAuthUtil.getToken blocks on the network and may not run on the main
                // thread, so it runs in doInBackground and the listener is called from
                // onPostExecute on the UI thread.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Stays null when any of the caught exceptions occurs, so the listener
                        // then gets a null access token alongside the id token.
                        String token = null;
                        try {
                            token = GoogleAuthUtil.getToken(mContext, googleSignInResult.getSignInAccount().getAccount()
                                    , SCOPES);
                        } catch (UserRecoverableAuthException e) {
                            e.printStackTrace();
                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return token;
                    }

                    @Override
                    protected void onPostExecute(String token) {
                        super.onPostExecute(token);
                        if (mGoogleAuthSocialListener != null) {
                            mGoogleAuthSocialListener.onSignInSuccess(token, googleSignInResult.getSignInAccount().getIdToken());
                        }
                    }
                }.execute();
            } else {
                if (mGoogleAuthSocialListener != null) {
                    mGoogleAuthSocialListener.onSignInError(googleSignInResult.getStatus().getStatusMessage());
                }
            }
        }
    }
}
