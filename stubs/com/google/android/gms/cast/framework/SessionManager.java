package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Cast's SessionManager (a device that can't be had here): the session to the
 * receiver chosen in the route chooser, if any, and the listeners that hear it start and end.
 */
public class SessionManager {

    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mCurrentSession;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return mCurrentSession;
    }

    /**
     * Ignores the session class. Google's SessionManager gives a listener only sessions of the
     * class it was added for.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        mListeners.remove(listener);
    }

    /** Called by the route chooser when a receiver is picked. */
    public void startSession(CastDevice castDevice) {
        endCurrentSession(false);
        CastSession session = new CastSession(castDevice);
        mCurrentSession = session;
        // Listeners hear starting and started at once, inside this call. With Google's framework
        // these come later, after the receiver connects, and onSessionStartFailed may come
        // instead.
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
            listener.onSessionStarting(session);
        session.setConnected(true);
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
            listener.onSessionStarted(session, sessionId);
        mCastContext.castStateChanged();
    }

    /** Ends the session; with stopCasting, the receiver also stops playing. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mCurrentSession;
        if (session == null)
            return;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
            listener.onSessionEnding(session);
        if (stopCasting)
            session.getRemoteMediaClient().stop();
        session.setConnected(false);
        mCurrentSession = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
            listener.onSessionEnded(session, 0);
        mCastContext.castStateChanged();
    }
}
