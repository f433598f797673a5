package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Cast's RemoteMediaClient (a device that can't be had here): the receiver's
 * player. It holds what the app sets (loaded media, play state, position, active tracks); while it
 * plays, the position moves on with the clock, up to the media's duration. Each request is sent at
 * once, and the receiver's answering status reaches the listeners later on the main thread, as a
 * receiver's reply would; the preload status changes only when media is loaded.
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new ArrayList<>();
    private MediaInfo mMediaInfo;
    private boolean mPlaying;
    private long mPosition;
    private long mPositionTime;
    private long[] mActiveTrackIds = new long[0];

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    /**
     * Returns nothing, unlike Cast's load, which returns a PendingResult for the request's
     * outcome; play, pause, stop, seek and setActiveMediaTracks are void here too.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        mMediaInfo = mediaInfo;
        mActiveTrackIds = new long[0];
        setPosition(playPosition);
        mPlaying = autoplay;
        request(true);
    }

    public void play() {
        setPosition(getApproximateStreamPosition());
        mPlaying = true;
        request(false);
    }

    public void pause() {
        setPosition(getApproximateStreamPosition());
        mPlaying = false;
        request(false);
    }

    public void stop() {
        setPosition(0);
        mPlaying = false;
        request(false);
    }

    public void seek(long position) {
        setPosition(position);
        request(false);
    }

    public void setActiveMediaTracks(long[] trackIds) {
        mActiveTrackIds = trackIds.clone();
        request(false);
    }

    /**
     * Changes as soon as a request is sent, whereas Cast's client reports the play state from the
     * receiver's last status.
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    public long getApproximateStreamPosition() {
        if (!mPlaying)
            return mPosition;
        long position = mPosition + SystemClock.elapsedRealtime() - mPositionTime;
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public long getStreamDuration() {
        return mMediaInfo != null ? mMediaInfo.getStreamDuration() : 0;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    private void setPosition(long position) {
        mPosition = position;
        mPositionTime = SystemClock.elapsedRealtime();
    }

    private void request(final boolean mediaChanged) {
        for (Listener listener : new ArrayList<>(mListeners))
            listener.onSendingRemoteMediaRequest();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onStatusUpdated();
                    if (mediaChanged)
                        listener.onMetadataUpdated();
                    listener.onQueueStatusUpdated();
                    if (mediaChanged)
                        listener.onPreloadStatusUpdated();
                }
            }
        });
    }
}
