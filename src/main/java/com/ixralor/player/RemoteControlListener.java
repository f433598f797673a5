/*
 * Commands and position reads that MediaController sends to a cast receiver while its source is
 * CAST, in place of the local VideoView.
 */
package com.ixralor.player;

/**
 * Transport of a cast receiver. In CAST mode the MediaController sends its play, pause and seek
 * requests here instead of to the local VideoView; PlayerActivity implements it over the session's
 * RemoteMediaClient.
 */
public interface RemoteControlListener
{
    void play ();

    void pause ();

    void stop ();

    void next ();

    void previous ();

    void togglePlayback ();

    void skip (long seconds);

    /**
     * @param newSeek position in per-mille of the stream duration (the seek bar's scale)
     */
    void seek (long newSeek);

    void resolutionChange (String url);

    void resolutionChange (int id);

    void audioTrackChanged (int id);

    void subtitleTrackChanged (int id);

    /**
     * MediaController formats and compares both values as milliseconds, the same as the local
     * player's values.
     */
    int getCurrentRemotePosition ();

    long getCurrentRemoteDuration ();
}
