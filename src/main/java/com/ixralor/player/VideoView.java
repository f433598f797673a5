/*
 * Wraps one MediaPlayer per path and keeps it in step with the surface and the MediaController.
 * setVideoPath releases any earlier player, builds a new one and prepares it asynchronously; the
 * prepared callback then applies the seek and start that seekTo and start recorded. mPrepared
 * guards every call into the player, and release clears it with the player, so calls after
 * stopPlayback only record requests. start, pause and completion keep the controller's play/pause
 * state current through updatePlayPauseIcons.
 */
package com.ixralor.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import rs.dalmeria.debug.LogCat;

/**
 * Plays one path through a MediaPlayer on its surface. The player is prepared as soon as a path is
 * set; the surface is handed to it whenever it exists. Requests made before the player is prepared
 * (start, seek) are kept and carried out once it is. The progress view shows while the media
 * prepares or buffers, and a tap toggles the attached MediaController.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback
{
    public interface OnAttachMediaControllerListener
    {
        /**
         * setMediaController calls this after linking the controller back to this view with
         * setMediaPlayer.
         */
        void onAttached (MediaController mediaController);
    }

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mPrepared = false;
    /**
     * release leaves this flag as it is; only pause, stopPlayback, completion and error clear it,
     * so a start() made before setVideoPath still starts the new media once it is prepared.
     */
    private boolean mStartWhenPrepared = false;
    /**
     * A pending seek in milliseconds, where 0 means none, so a pending seek to 0 is not applied.
     * release clears it, so seekTo has to come after setVideoPath.
     */
    private int mSeekWhenPrepared = 0;
    /**
     * The video size is 0 until the player reports it; onMeasure keeps the aspect ratio only once
     * both values are above 0.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private View mProgress;
    private MediaController mMediaController;
    private OnAttachMediaControllerListener mOnAttachMediaControllerListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    public VideoView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

    public void setProgress (View progress)
    {
        mProgress = progress;
    }

    public void setOnAttachMediaControllerListener (OnAttachMediaControllerListener listener)
    {
        mOnAttachMediaControllerListener = listener;
    }

    public void setOnCompletionListener (MediaPlayer.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    public void setMediaController (MediaController mediaController)
    {
        mMediaController = mediaController;
        // The controller must not be null; it gets this view as its player.
        mMediaController.setMediaPlayer(this);
        if (mOnAttachMediaControllerListener != null) {
            mOnAttachMediaControllerListener.onAttached(mediaController);
        }
    }

    public MediaPlayer getMediaPlayer ()
    {
        return mMediaPlayer;
    }

    public void setVideoPath (String path)
    {
        // The old player is freed first, which also resets mPrepared and drops any pending seek.
        release();
        showProgress(true);

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared (MediaPlayer mp)
            {
                mPrepared = true;
                showProgress(false);
                // The seek runs before start so playback begins at the requested point.
                if (mSeekWhenPrepared != 0) {
                    mp.seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                if (mStartWhenPrepared) {
                    mp.start();
                }
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged (MediaPlayer mp, int width, int height)
            {
                mVideoWidth = width;
                mVideoHeight = height;
                // A new layout pass makes onMeasure fit the new aspect ratio.
                requestLayout();
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo (MediaPlayer mp, int what, int extra)
            {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showProgress(true);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    showProgress(false);
                }
                return false;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion (MediaPlayer mp)
            {
                // Clearing the flag keeps a later prepare from starting on its own, and the
                // controller shows play again.
                mStartWhenPrepared = false;
                if (mMediaController != null) {
                    mMediaController.updatePlayPauseIcons(false);
                }
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError (MediaPlayer mp, int what, int extra)
            {
                // Handled here, so the completion listener does not take an error for the end.
                LogCat.debug("VideoView error " + what + "/" + extra);
                mStartWhenPrepared = false;
                showProgress(false);
                return true;
            }
        });

        // If the surface already exists it is attached now; otherwise surfaceCreated attaches it
        // later.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }

        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogCat.debug("VideoView cannot open " + path + ": " + e);
            showProgress(false);
            release();
        }
    }

    public void start ()
    {
        // The request is recorded even while preparing, and onPrepared then starts the player; the
        // controller's icon switches to pause at once.
        mStartWhenPrepared = true;
        if (mPrepared) {
            mMediaPlayer.start();
        }
        if (mMediaController != null) {
            mMediaController.updatePlayPauseIcons(true);
        }
    }

    public void pause ()
    {
        mStartWhenPrepared = false;
        // The pause is sent only to a prepared player that is playing.
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        if (mMediaController != null) {
            mMediaController.updatePlayPauseIcons(false);
        }
    }

    public boolean isPlaying ()
    {
        // This gives false before prepare and after release, without touching a null player.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void stopPlayback ()
    {
        release();
        mStartWhenPrepared = false;
    }

    public void seekTo (int msec)
    {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            // Stored for onPrepared; a later call replaces the earlier one.
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * In milliseconds; before the player is prepared, the position it will start from.
     */
    public int getCurrentPosition ()
    {
        // After seekTo(45000) before prepare this gives 45000, so the controller shows the target
        // position.
        return mPrepared ? mMediaPlayer.getCurrentPosition() : mSeekWhenPrepared;
    }

    /**
     * In milliseconds, or -1 while unknown.
     */
    public int getDuration ()
    {
        // The -1 makes MediaController skip both the seek bar update and seeking.
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    private void release ()
    {
        if (mMediaPlayer != null) {
            // The player is reset and then released, and the field is nulled so later calls see no
            // player.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mSeekWhenPrepared = 0;
    }

    private void showProgress (boolean show)
    {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        // A tap is taken on ACTION_UP; returning true for every event, ACTION_DOWN included, keeps
        // the rest of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * A tap shows or hides the controls.
     */
    @Override
    public boolean performClick ()
    {
        // super.performClick runs any click listener and sends the accessibility click event.
        super.performClick();
        if (mMediaController != null) {
            mMediaController.toggle();
        }
        return true;
    }

    /**
     * Keeps the video's aspect ratio inside the space the layout gives.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // getDefaultSize takes the video size under UNSPECIFIED and the size from the spec
        // otherwise.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // The ratios are compared by cross-multiplying. For 1920x1080 in 1000x1000, 1920*1000
            // > 1000*1080, so the height becomes 1000*1080/1920 = 562 and the width stays 1000; a
            // taller video narrows the width instead.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated (SurfaceHolder holder)
    {
        // The holder is kept so that a later setVideoPath can attach it.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed (SurfaceHolder holder)
    {
        // The holder is forgotten and the display detached, so the player is not left holding a
        // destroyed surface.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
