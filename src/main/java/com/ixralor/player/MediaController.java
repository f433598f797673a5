/*
 * Keeps the controls' view, timers and seek bar in step with whichever source is active. Every
 * read of position or duration and every command branches on mPlaybackSource and goes to mPlayer
 * or mRemoteControlListener; when that target is unset, a read gives 0 and a command does nothing.
 * Two runnables posted on the view carry the timing: mHide ends a shown period, and mShowProgress
 * refreshes the times every second while the controls are visible. mPlaying changes only in
 * updatePlayPauseIcons, which the VideoView calls from start, pause and completion, so the button
 * acts on the last state reported to it.
 */
package com.ixralor.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixralor.R;

import java.util.Locale;

/**
 * The player's controls (layout player__controller): play/pause, a seek bar with the position and
 * the duration, and the top row with the captions and resolution buttons, which the activity
 * wires. It shows for a timeout (0 keeps it up) and hides again; a tap on the VideoView toggles it.
 * In DEFAULT mode it drives the attached VideoView, in CAST mode the receiver through the
 * RemoteControlListener. The seek bar is scaled in per-mille of the duration.
 */
public class MediaController extends FrameLayout
{
    /**
     * Chooses where getPosition, getDuration, togglePlayPause and seek go; setPlaybackSource
     * switches it at once and changes nothing else on the view.
     */
    public enum PlaybackSource
    {
        DEFAULT, CAST
    }

    public interface OnToggleVisibilityListener
    {
        /**
         * show calls this with true only on a change from hidden to shown, and hide calls it with
         * false only on a change from visible to gone, so repeated show calls do not repeat it.
         */
        void toggleVisibility (Boolean show);
    }

    public interface OnEnableControlsListener
    {
        void onEnable (Boolean enable);
    }

    public interface OnPlayPauseToggleListener
    {
        void onPlayPauseToggle (Boolean playing);
    }

    public interface OnSeekChangeListener
    {
        /**
         * seekForward is true only when the target is strictly after the start, and both times are
         * in milliseconds; a seek from 30000 to 60000 gives (true, 30000, 60000), and a seek to
         * the same position gives false.
         */
        void onSeekToggle (Boolean seekForward, int time, int newTime);
    }

    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * The seek bar runs from 0 to 1000, and progress is position * 1000 / duration: 30 s of a 120
     * s stream is 250, and 250 maps back to 120000 * 250 / 1000 = 30000 ms.
     */
    private static final int SEEK_MAX = 1000;
    private static final int PROGRESS_INTERVAL = 1000;

    private final TextView mBtnPlayPause;
    private final SeekBar mSeekBar;
    private final TextView mTxtPosition;
    private final TextView mTxtDuration;

    private VideoView mPlayer;
    private RemoteControlListener mRemoteControlListener;
    private PlaybackSource mPlaybackSource = PlaybackSource.DEFAULT;
    private boolean mPlaying = false;
    /**
     * setEnabled combines this with the enabled state, so the button and bar stay disabled while
     * it is set, even after setEnabled(true).
     */
    private boolean mForceDisabled = false;
    /**
     * Stays true from the start to the end of a touch drag; the refresh ticks then leave the bar
     * alone, so the thumb is not pulled back to the playing position.
     */
    private boolean mDragging = false;
    /**
     * The position when the drag began, reported as the start of the seek once the drag ends.
     */
    private int mSeekFrom = 0;
    /**
     * The last timeout passed to show; toggle, touches and the end of a seek reuse it, so a 0
     * keeps the controls up across all of them.
     */
    private int mTimeout = DEFAULT_TIMEOUT;

    private OnToggleVisibilityListener mOnToggleVisibilityListener;
    private OnEnableControlsListener mOnEnableControlsListener;
    private OnPlayPauseToggleListener mOnPlayPauseToggleListener;
    private OnSeekChangeListener mOnSeekChangeListener;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run ()
        {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run ()
        {
            if (!mDragging) {
                updateTimeInterval(getPosition(), getDuration());
            }
            // The chain reposts itself only while visible, and hide removes the pending run, so
            // the chain ends when the controls hide.
            if (isShowing()) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public MediaController (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflating with this view as root adds the layout's views as children; the lookups below
        // depend on the ids in that layout.
        inflate(context, R.layout.player__controller, this);
        mBtnPlayPause = findViewById(R.id.btn_play_pause);
        mSeekBar = findViewById(R.id.seek_bar);
        mTxtPosition = findViewById(R.id.txt_position);
        mTxtDuration = findViewById(R.id.txt_duration);
        mSeekBar.setMax(SEEK_MAX);

        mBtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                togglePlayPause();
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch (SeekBar seekBar)
            {
                mDragging = true;
                // The position is read before the thumb moves, so the seek starts where the drag
                // began and not at a preview point.
                mSeekFrom = getPosition();
                // The hide timer is stopped so the controls cannot vanish mid-drag;
                // onStopTrackingTouch restarts it through show.
                removeCallbacks(mHide);
            }

            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
            {
                // updateTimeInterval's setProgress also calls this method, with fromUser false;
                // returning here keeps the one-second refresh from starting a seek.
                if (!fromUser) {
                    return;
                }
                if (mDragging) {
                    // During a drag only the text previews the target: progress 500 on a 120000 ms
                    // stream shows 01:00, and no seek happens until release.
                    mTxtPosition.setText(formatTime(getDuration() * progress / SEEK_MAX));
                } else {
                    // Keys move the bar without a drag: each step seeks.
                    seek(getPosition(), progress);
                }
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar)
            {
                mDragging = false;
                // One seek runs for the whole drag, from its start position to the final thumb
                // position.
                seek(mSeekFrom, seekBar.getProgress());
                show(mTimeout);
            }
        });
    }

    void setMediaPlayer (VideoView player)
    {
        mPlayer = player;
    }

    public void setRemoteControlListener (RemoteControlListener remoteControlListener)
    {
        mRemoteControlListener = remoteControlListener;
    }

    public PlaybackSource getPlaybackSource ()
    {
        return mPlaybackSource;
    }

    public void setPlaybackSource (PlaybackSource playbackSource)
    {
        mPlaybackSource = playbackSource;
    }

    public void setOnToggleVisibility (OnToggleVisibilityListener listener)
    {
        mOnToggleVisibilityListener = listener;
    }

    public void setOnEnableControlsListener (OnEnableControlsListener listener)
    {
        mOnEnableControlsListener = listener;
    }

    public void setOnPlayPauseToggleListener (OnPlayPauseToggleListener listener)
    {
        mOnPlayPauseToggleListener = listener;
    }

    public void setOnSeekChangeListener (OnSeekChangeListener listener)
    {
        mOnSeekChangeListener = listener;
    }

    public void show ()
    {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout milliseconds until the controls hide again; 0 keeps them shown
     */
    public void show (int timeout)
    {
        // This is read before setVisibility, because isShowing is always true after that call.
        boolean wasShowing = isShowing();
        mTimeout = timeout;
        setVisibility(View.VISIBLE);
        if (!wasShowing && mOnToggleVisibilityListener != null) {
            mOnToggleVisibilityListener.toggleVisibility(true);
        }
        // Removing before posting leaves only one refresh chain running and makes the first
        // refresh immediate.
        removeCallbacks(mShowProgress);
        post(mShowProgress);
        // Cancelling the pending hide makes each show restart the timeout; with 0, no hide is
        // posted and the controls stay up until hide or toggle.
        removeCallbacks(mHide);
        if (timeout != 0) {
            postDelayed(mHide, timeout);
        }
    }

    public void hide ()
    {
        removeCallbacks(mHide);
        removeCallbacks(mShowProgress);
        if (isShowing()) {
            setVisibility(View.GONE);
            if (mOnToggleVisibilityListener != null) {
                mOnToggleVisibilityListener.toggleVisibility(false);
            }
        }
    }

    public boolean isShowing ()
    {
        return getVisibility() == View.VISIBLE;
    }

    void toggle ()
    {
        if (isShowing()) {
            hide();
        } else {
            show(mTimeout);
        }
    }

    /**
     * Any touch on the controls keeps them up for another timeout.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event)
    {
        // Only ACTION_DOWN restarts the timer, once per gesture; the event still reaches the
        // children through super.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            show(mTimeout);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Disables the controls whatever setEnabled says (while a commercial plays).
     */
    public void forceDisable (boolean disable)
    {
        mForceDisabled = disable;
        // Applying the current enabled state again makes the children pick up the new
        // mForceDisabled.
        setEnabled(isEnabled());
        if (mOnEnableControlsListener != null) {
            mOnEnableControlsListener.onEnable(!disable);
        }
    }

    public boolean isEnabledCustom ()
    {
        return !mForceDisabled;
    }

    @Override
    public void setEnabled (boolean enabled)
    {
        super.setEnabled(enabled);
        mBtnPlayPause.setEnabled(enabled && !mForceDisabled);
        mSeekBar.setEnabled(enabled && !mForceDisabled);
    }

    public void updatePlayPauseIcons (boolean playing)
    {
        mPlaying = playing;
        mBtnPlayPause.setText(playing ? R.string.player_pause : R.string.player_play);
        mBtnPlayPause.setSelected(playing);
    }

    public void updateTimeInterval (long position, long duration)
    {
        // A duration of 0 or less leaves the bar untouched and avoids dividing by zero; this
        // covers VideoView's -1 before prepare and 0 with no source. The times are still written,
        // and negatives are shown as 00:00.
        if (duration > 0) {
            // The product is taken in long because duration is a long, so a long stream times 1000
            // cannot overflow int before the division.
            mSeekBar.setProgress((int) (position * SEEK_MAX / duration));
        }
        mTxtPosition.setText(formatTime(position));
        mTxtDuration.setText(formatTime(duration));
    }

    private void togglePlayPause ()
    {
        if (mPlaybackSource == PlaybackSource.CAST) {
            if (mRemoteControlListener == null) {
                return;
            }
            mRemoteControlListener.togglePlayback();
        } else {
            if (mPlayer == null) {
                return;
            }
            // VideoView.start and pause call updatePlayPauseIcons directly, so mPlaying already
            // holds the new state when the listener below is called.
            if (mPlaying) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
        }
        if (mOnPlayPauseToggleListener != null) {
            mOnPlayPauseToggleListener.onPlayPauseToggle(mPlaying);
        }
        // Any play or pause restarts the hide timer with the current timeout.
        show(mTimeout);
    }

    private void seek (int from, int progress)
    {
        long duration = getDuration();
        // With no known duration nothing happens, and the seek listener is not told.
        if (duration <= 0) {
            return;
        }
        // The target in milliseconds, computed in long before narrowing: 120000 * 250 / 1000 =
        // 30000.
        int to = (int) (duration * progress / SEEK_MAX);
        if (mPlaybackSource == PlaybackSource.CAST) {
            if (mRemoteControlListener == null) {
                return;
            }
            // The receiver gets the per-mille progress, not milliseconds, and the display is not
            // updated here; the next refresh tick reads the remote position.
            mRemoteControlListener.seek(progress);
        } else {
            if (mPlayer == null) {
                return;
            }
            mPlayer.seekTo(to);
            // Locally the bar and text jump to the target at once instead of waiting for the next
            // tick.
            updateTimeInterval(to, duration);
        }
        if (mOnSeekChangeListener != null) {
            mOnSeekChangeListener.onSeekToggle(to > from, from, to);
        }
    }

    private int getPosition ()
    {
        if (mPlaybackSource == PlaybackSource.CAST) {
            return mRemoteControlListener != null ? mRemoteControlListener.getCurrentRemotePosition() : 0;
        }
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    private long getDuration ()
    {
        if (mPlaybackSource == PlaybackSource.CAST) {
            return mRemoteControlListener != null ? mRemoteControlListener.getCurrentRemoteDuration() : 0;
        }
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    private static String formatTime (long ms)
    {
        // Negatives are clamped to 0, and milliseconds are truncated to whole seconds: 3725000
        // gives "1:02:05" and 65000 gives "01:05". Locale.US keeps the digits ASCII.
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow ()
    {
        // Pending hide and refresh runs are dropped so they do not fire after the view leaves its
        // window.
        removeCallbacks(mHide);
        removeCallbacks(mShowProgress);
        super.onDetachedFromWindow();
    }
}
