package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Stand-in for Google Cast's CastSession (a device that can't be had here): a session to one
 * receiver, whose media client holds what the app sets while the session is connected.
 */
public class CastSession {

    private final CastDevice mCastDevice;
    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();
    private boolean mConnected;

    CastSession(CastDevice castDevice) {
        mCastDevice = castDevice;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mConnected ? mRemoteMediaClient : null;
    }
}
