package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Cast's CastContext (a device service that can't be had here). It takes its
 * options from the OptionsProvider that the manifest names, as the framework does. There is no
 * receiver until a run or test announces one (announceDevice), in the place of a device that
 * appears on the network; the route chooser then offers it, and SessionManager holds the session
 * to it. Cast state listeners hear the state when they are added and whenever it changes.
 */
public class CastContext {

    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final Context mContext;
    private final CastOptions mCastOptions;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastDevice> mDevices = new ArrayList<>();
    private final List<CastStateListener> mCastStateListeners = new ArrayList<>();
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context context) {
        mContext = context;
        mCastOptions = readOptionsProvider(context).getCastOptions(context);
    }

    /** One per application (a new application, as each test has, gets a new one). */
    public static CastContext getSharedInstance(Context context) {
        // Makes no main-thread check. Google's getSharedInstance throws IllegalStateException when
        // it is called off the main thread.
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application)
            sInstance = new CastContext(application);
        return sInstance;
    }

    private static OptionsProvider readOptionsProvider(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_KEY);
            if (className == null)
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_KEY);
            return (OptionsProvider) Class.forName(className).newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In a device's place: a receiver of this name appears on the network. */
    public void announceDevice(String friendlyName) {
        mDevices.add(new CastDevice(friendlyName));
        castStateChanged();
    }

    /** The receivers that the route chooser offers. */
    public List<CastDevice> getDevices() {
        return new ArrayList<>(mDevices);
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (!mCastStateListeners.contains(listener))
            mCastStateListeners.add(listener);
        listener.onCastStateChanged(mCastState);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    void castStateChanged() {
        CastSession session = mSessionManager.getCurrentCastSession();
        // Only three states come out. Google's framework also reports CastState.CONNECTING while a
        // session starts, which here goes straight to CONNECTED.
        int state = session != null && session.isConnected() ? CastState.CONNECTED
                : mDevices.isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED;
        if (state == mCastState)
            return;
        mCastState = state;
        for (CastStateListener listener : new ArrayList<>(mCastStateListeners))
            listener.onCastStateChanged(state);
    }
}
