package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (the services app of a device, which can't
 * be had here). The services are always there: connect() succeeds at once and tells the
 * registered callbacks; a callback registered on a connected client hears of it right away.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();
    private boolean mConnected;

    public void connect() {
        if (mConnected)
            return;
        mConnected = true;
        // onConnected runs synchronously inside connect(), while Play services delivers it later.
        for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks))
            callbacks.onConnected(null);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.add(callbacks);
        if (mConnected)
            callbacks.onConnected(null);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.remove(callbacks);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /**
         * A failed connection would reach the listener; here the services never fail, so it is
         * not kept.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Nor does it connect the client with the activity's lifecycle, as Play services'
            // auto-manage does, so connect() must be called.
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
