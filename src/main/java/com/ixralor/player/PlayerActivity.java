/*
 * Plays a movie or trailer full screen in a VideoView with a custom MediaController, slots
 * commercials in at evenly spaced points, and can hand playback to a Cast device and take it back.
 * __Play stores the movie, its streams and its commercials, picks a stream and wires the views,
 * but it starts nothing; onResume starts playback through playMovie. playMovie either plays a due
 * commercial or plays the chosen stream and starts a tracking thread, which checks the position
 * once a second and switches to the next commercial when one is due. The resolution and subtitle
 * menus are built once the controller attaches. Cast session callbacks swap local playback for a
 * RemoteMediaClient and back, and mCurrentPosition carries the position across each switch.
 * mPlayingState decides whether pauses save the position and which exit event onDestroy logs.
 */
package com.ixralor.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.AppActivity;
import com.ixralor.PleaseWait;
import com.ixralor.R;
import com.ixralor.cast.CastThemeFactory;
import com.ixralor.log.LogEvent;
import com.ixralor.models.movies.movie.SubtitleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.dalmeria.debug.LogCat;

@SuppressLint("NewApi")
public class PlayerActivity extends AppActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener
{

    // MEDIA INFO FIELDS
    private static final String COMMERCIALS_FIELDS_PLAY_TIME = "play_time";
    /**
     * Key read from each commercial record to get its video url, which playCommercial extends with
     * the current resolution.
     */
    private static final String COMMERCIALS_FIELDS_URL = "url";
    /**
     * Set to true when a commercial finishes; checkCommercials reads it to decide whether a
     * commercial whose time has come still needs to play.
     */
    private static final String COMMERCIALS_FIELDS_IS_PLAYED = "is_played";
    /**
     * Content type given to every subtitle track sent to the Cast receiver in obtainMediaTracks.
     */
    private static final String CAPTIONS_CONTENT_TYPE = "text/vtt";
    /**
     * Content type declared in the MediaInfo that buildMediaInfo sends to the Cast receiver.
     */
    private static final String CONTENT_TYPE_VIDEO = "video/mp4";

    // VIDEO VIEW ITEMS
    private VideoView mVideoView;
    /**
     * Custom controller shared by local and Cast playback; __Play sets its visibility, enable,
     * play/pause and seek listeners.
     */
    private MediaController mMovieController;
    /**
     * Loading indicator; onPrepared and the remote status callback hide it, and the cast show/hide
     * methods show it.
     */
    private View mProgress;
    /**
     * Top bar inside the controller layout, looked up when the controller attaches; it stays null
     * until then, so the enable listener checks it.
     */
    private View mPlayerControlsContainer;
    private TextView mTitle;

    // CAST ITEMS
    private MediaRouteButton mBtnCast;
    private RelativeLayout mCastInterface;
    private TextView mCastMessage;
    private ImageView mCastBGImage;
    private View mBtnShare;

    // SUBTITLE DATA
    private LinearLayout mCaptionsContainer;
    /**
     * Subtitle picked in the menu, null until the first pick; id 0 is the "no subtitle" entry,
     * which is never applied to the remote player.
     */
    private SubtitleModel mSelectedSubtitle;
    private ImageButton mCaptionsButton;
    /**
     * Built by obtainMovieSubtitles: a "no subtitle" entry with id 0, then one entry per subtitle
     * record with ids 1, 2 and so on. It stays empty when the movie has no subtitles.
     */
    private ArrayList<SubtitleModel> mSubtitles;

    // RESOLUTION ITEMS
    private LinearLayout mResolutionsContainer;
    private TextView mTxtSelectedResolution;

    /**
     * Movie position in milliseconds, carried across pause and resume, commercial breaks and
     * switches between local and Cast playback.
     */
    private int mCurrentPosition = 0;

    // MOVIE DATA
    private RecordSet mMovieStreams;
    private Record mMovieData;
    /**
     * Stream record now playing; its "url" is loaded and its "res" is shown in the menu and
     * appended to commercial urls.
     */
    private Record mCurrentMovieResolution = null;

    // COMMERCIAL DATA
    private RecordSet mCommercialStreams;
    /**
     * Commercial chosen by checkCommercials and played by playCommercial; it is cleared when that
     * commercial completes.
     */
    private Record mNextCommercial = null;

    // PLAYING STATES
    private static final int STATE_MOVIE_PLAYING = 0;
    private static final int STATE_COMMERCIAL_PLAYING = 1;
    private static final int STATE_TRAILER_PLAYING = 2;
    /**
     * -1 until something plays; onDestroy logs no exit event in that state.
     */
    public int mPlayingState = -1;

    // MOVIE | TRAILER
    private Boolean mIsTrailer;

    // CAST VARIABLES
    private CastContext mCastContext;
    private CastSession mCastSession;
    private CastStateListener mCastStateListener;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private RemoteMediaClient mRemoteMediaClient;
    private RemoteMediaClient.Listener mRemoteMediaListener;
    private RemoteControlListener mRemoteControlListener;
    /**
     * Whether the selected subtitle has been applied since the last remote load; each load resets
     * it so onStatusUpdated applies it again.
     */
    private boolean mMediaTracksLoaded = false;

    // LOG EVENT
    private LogEvent mLogEvent;
    /**
     * Movie length in milliseconds, taken from the record's "length" in minutes; 90 gives 90 × 60
     * × 1000 = 5,400,000.
     */
    private long mMovieLength;
    /**
     * When false, playMovie skips its start event once and then sets the flag back to true; a
     * resolution change clears it.
     */
    public Boolean mPlayingLog = true;

    @Override
    protected boolean forceLandscape ()
    {
        // Tells the base activity to keep the player in landscape.
        return true;
    }

    /**
     * Stores the movie, its streams and its commercials, schedules the commercials, picks a stream
     * and wires every view listener. It starts no playback: onResume does that, and it checks
     * mCommercialStreams, the field this method sets. When no stream exists, the activity finishes
     * with a message.
     */
    public void __Play (Record movie, RecordSet streams, RecordSet commercials, Boolean isTrailer)
    {
        // Drops the base class's content layout before the player layout is set as the whole
        // content view.
        setContentLayout(null, null);
        setContentView(R.layout.player__index);

        mMovieData = movie;
        // The product is computed in int from the minute count and then widened to the long field.
        mMovieLength = mMovieData.getInt("length").intValue() * 60 * 1000;

        mCommercialStreams = commercials;
        mIsTrailer = isTrailer;
        mMovieStreams = streams;
        mLogEvent = new LogEvent(this);

        // CAPTIONS INSTANCES
        final View.OnClickListener toggleCaptionsContainerListener = new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                if (mCaptionsContainer.getVisibility() == View.VISIBLE) {
                    mCaptionsContainer.setVisibility(View.GONE);
                } else {
                    mCaptionsContainer.setVisibility(View.VISIBLE);
                }
            }
        };

        // MOVIE RESOLUTION INSTANCES
        final View.OnClickListener toggleResolutionContainerListener = new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                if (mResolutionsContainer.getVisibility() == View.VISIBLE) {
                    mResolutionsContainer.setVisibility(View.GONE);
                } else {
                    mResolutionsContainer.setVisibility(View.VISIBLE);
                }
            }
        };

        // SPREAD COMMERCIALS EVENLY OVER THE MOVIE LENGTH
        final int commercialsSize = mCommercialStreams.size();
        int commercialIndex;
        for (Record  commercial : mCommercialStreams) {
            commercialIndex = mCommercialStreams.indexOf(commercial);
            commercial.put(COMMERCIALS_FIELDS_PLAY_TIME, (commercialIndex * this.mMovieLength / commercialsSize));
        }
        // Orders commercials by play_time, in the direction given by the false flag;
        // checkCommercials depends on this order because it stops at the first reached entry.
        mCommercialStreams.sort(COMMERCIALS_FIELDS_PLAY_TIME, false);

        // getOptimalMovieStream returns null only when there are no streams.
        this.mCurrentMovieResolution = this.getOptimalMovieStream();
        if (mCurrentMovieResolution == null) {
            this.finish("Video files missing");
        } else {
            // PREPARE INTERFACE
            this.mTitle = findViewById(R.id.tv_movieTitle);
            this.mBtnCast = findViewById(R.id.media_route_button);
            this.mBtnShare = findViewById(R.id.btn_share);
            this.mProgress = findViewById(R.id.movie_progress);
            this.mVideoView = findViewById(R.id.video_view);
            this.mMovieController = findViewById(R.id.media_contoroller);

            // CAST ELEMENTS
            this.mCastInterface = findViewById(R.id.relative_cast_elements);
            this.mCastBGImage = findViewById(R.id.img_cast_header_image);
            this.mCastMessage = findViewById(R.id.tv_cast_status_msg);

            // The share button is handled by this activity's onClick.
            mBtnShare.setOnClickListener(this);

            // OBTAIN SUBTITLE DATA
            this.obtainMovieSubtitles(mMovieData);

            mTitle.setText(mMovieData.get("title"));
            // Each time the controller shows or hides, both menus close, and the cast button,
            // share button and title follow "show" combined with the controller's custom enabled
            // state. The isTrailer parameter is captured here, so the choice is fixed for this
            // playback.
            mMovieController.setOnToggleVisibility(new MediaController.OnToggleVisibilityListener() {
                @Override
                public void toggleVisibility (Boolean show)
                {
                    // CAPTIONS
                    if (mCaptionsContainer != null) {
                        mCaptionsContainer.setVisibility(View.GONE);
                    }

                    // RESOLUTION
                    if (mResolutionsContainer != null) {
                        mResolutionsContainer.setVisibility(View.GONE);
                    }

                    // TOGGLE BUTTON
                    if (mBtnCast != null && isTrailer != true) {
                        mBtnCast.setEnabled(show);
                        mBtnCast.setVisibility((show && mMovieController.isEnabledCustom()) ? View.VISIBLE : View.GONE);
                    }

                    if (mBtnShare != null && isTrailer != true) {
                        mBtnShare.setEnabled(show);
                        mBtnShare.setVisibility((show && mMovieController.isEnabledCustom()) ? View.VISIBLE : View.GONE);
                    }

                    if (mTitle != null && isTrailer != true) {
                        mTitle.setVisibility((show && mMovieController.isEnabledCustom()) ? View.VISIBLE : View.GONE);
                    }

                    // For trailers, share and title stay hidden whatever the controller does.
                    if (isTrailer == true && mBtnShare != null && mTitle != null) {
                        mBtnShare.setVisibility(View.GONE);
                        mTitle.setVisibility(View.GONE);
                    }
                }
            });

            // Runs when the controller's enabled state changes. enableControls(false) during a
            // commercial locks the controls, and playMovie turns them back on for the movie.
            mMovieController.setOnEnableControlsListener(new MediaController.OnEnableControlsListener() {
                @Override
                public void onEnable (Boolean enable)
                {
                    if (mTxtSelectedResolution != null) {
                        mTxtSelectedResolution.setEnabled(enable);
                    }

                    if (mPlayerControlsContainer != null) {
                        mPlayerControlsContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
                    }

                    if (mBtnCast != null && isTrailer != true) {
                        mBtnCast.setEnabled(enable);
                        mBtnCast.setVisibility(enable ? View.VISIBLE : View.GONE);
                    }

                    if (mBtnShare != null && isTrailer != true) {
                        mBtnShare.setEnabled(enable);
                        mBtnShare.setVisibility(enable ? View.VISIBLE : View.GONE);
                    }

                    if (mTitle != null && isTrailer != true) {
                        mTitle.setVisibility(enable ? View.VISIBLE : View.GONE);
                    }

                    // Trailer playback keeps share and title hidden even while controls are
                    // enabled.
                    if (isTrailer == true) {
                        mBtnShare.setVisibility(View.GONE);
                        mTitle.setVisibility(View.GONE);
                    }
                }
            });

            // ATTACH VIEWS TO PLAYER
            this.mVideoView.setProgress(mProgress);

            // BIND MEDIA CONTROLLER LISTENER
            this.mVideoView.setOnAttachMediaControllerListener(new VideoView.OnAttachMediaControllerListener() {
                @Override
                public void onAttached (final MediaController mediaController)
                {
                    // ATTACH CAPTIONS ON TOP CONTAINER
                    mPlayerControlsContainer = mediaController.findViewById(R.id.top_controls);
                    mCaptionsContainer = findViewById(R.id.captions_container);
                    mCaptionsButton = mediaController.findViewById(R.id.btn_closed_captions);
                    mCaptionsButton.setOnClickListener(toggleCaptionsContainerListener);
                    // Shown only with more than one entry, that is the "no subtitle" entry plus at
                    // least one real subtitle; INVISIBLE keeps the button's space in the bar.
                    mCaptionsButton.setVisibility((mSubtitles.size() > 1) ? View.VISIBLE : View.INVISIBLE);
                    showMovieSubtitles();

                    // ATTACH RESOLUTIONS
                    mResolutionsContainer = findViewById(R.id.movie_menu_container);
                    mTxtSelectedResolution = mediaController.findViewById(R.id.txt_selected_resolution);
                    mTxtSelectedResolution.setOnClickListener(toggleResolutionContainerListener);
                    showMovieStreamResolutions();

                    // SHOW MEDIA CONTROLLER AFTER 2sec
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run ()
                        {
                            mediaController.show();
                        }
                    }, 2000);
                }
            });

            // BIND VIDEOVIEW ON PLAYPAUSE LISTENER
            this.mMovieController.setOnPlayPauseToggleListener(new MediaController.OnPlayPauseToggleListener() {
                @Override
                public void onPlayPauseToggle (Boolean playing)
                {
                    if (mIsTrailer) {
                        mLogEvent.configure((playing ? 206 : 201));
                    } else {
                        mLogEvent.configure((playing ? 6 : 1));
                    }
                }
            });

            // BIND VIDEOVIEW ON SEEK CHANGE
            this.mMovieController.setOnSeekChangeListener(new MediaController.OnSeekChangeListener() {
                @Override
                public void onSeekToggle (Boolean seekForward, int time, int newTime)
                {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("skip_from", time);
                    data.put("skip_to", newTime);
                    if (mIsTrailer) {
                        mLogEvent.configure(202, data);
                    } else {
                        mLogEvent.configure(2, data);
                    }
                }
            });

            // Hides the system bars for full-screen playback.
            this.hideNavigationBar();
        }
    }

    /**
     * Gets the shared Cast context, adopts any session already connected, and builds all Cast
     * listeners before super.onCreate runs. Listeners are registered here and again in onResume,
     * and removed in onPause.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // INITIALISE CAST CONTEXT
        this.mCastContext = CastContext.getSharedInstance(this);
        this.mCastSession = mCastContext.getSessionManager().getCurrentCastSession();

        // INITIALISE CAST LISTENERS
        this.mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged (int state)
            {
                // Whenever some cast state other than "no devices" is reported, and the button
                // exists, the media route button is wired to Cast with the custom dialog theme.
                if (state != CastState.NO_DEVICES_AVAILABLE) {
                    if (mBtnCast != null) {
                        // ATTACH MEDIA ROUT BUTTON AND SHOW ONLY WHEN suitable
                        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mBtnCast);
                        mBtnCast.setDialogFactory(new CastThemeFactory());
                        mBtnCast.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick (View view)
                            {
                                LogCat.debug("Clicked media button");
                            }
                        });
                    }
                }
            }
        };

        this.prepareSessionManager();
        this.prepareRemoteMediaClientListener();
        this.prepareRemoteControlListener();

        // Registers the session listener at creation; onPause removes it and onResume adds it
        // back.
        this.mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed ()
    {
        // PREPARE DIALOG FOR WARNING
        if (mCastContext != null && mCastSession != null && mCastSession.isConnected()) {
            this.showConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When video is in resumed state load video
     */
    @Override
    public void onResume ()
    {
        // Registers the Cast listeners again; when a session is connected and a remote client
        // exists, the remote position becomes the point where local playback resumes.
        if (this.mCastContext != null) {
            this.mCastContext.addCastStateListener(mCastStateListener);
            this.mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

            if (mCastSession != null && mCastSession.isConnected() && mRemoteMediaClient != null) {
                mCurrentPosition = (int) mRemoteMediaClient.getApproximateStreamPosition();
            }
        }
        super.onResume();

        // mCommercialStreams is set only by __Play, so nothing plays before it has run, nor after
        // it ended the player for want of streams.
        if (mCommercialStreams != null && !isFinishing()) {
            this.playMovie(mCurrentPosition, false);
        }

        // Stretches the controller to the player's screen width as given by
        // ImageRecord.getScreenWidthPlayer.
        if (this.mMovieController != null) {
            ViewGroup.LayoutParams lp = this.mMovieController.getLayoutParams();
            lp.width =  ImageRecord.getScreenWidthPlayer(this);
            this.mMovieController.setLayoutParams(lp);
        }
    }

    /**
     * After pause store current video player time and pause video
     */
    @Override
    public void onPause ()
    {
        // Cast listeners are detached while the activity is not in front and attached again in
        // onResume.
        this.mCastContext.removeCastStateListener(mCastStateListener);
        this.mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        super.onPause();

        // CHECK IF VIDEO IS LOADED
        if (mVideoView != null) {
            // Saved before pausing so onResume restarts from the same point; during a commercial
            // the movie's position, saved when it began, is kept.
            if (mPlayingState != STATE_COMMERCIAL_PLAYING) {
                mCurrentPosition = mVideoView.getCurrentPosition();
            }
            mVideoView.pause();
        }

    }

    /**
     * Compatibility for MediaPlayer
     */
    @Override
    public void onPrepared (MediaPlayer mediaPlayer)
    {
        // Once media is prepared, the loading indicator is hidden.
        if (mVideoView != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy ()
    {
        // Stops local playback, then logs an exit event for the current state: 3 for the movie,
        // 103 for a commercial, 203 for a trailer; state -1 logs nothing.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }

        // LOG EVENT FOR LEAVING THE PLAYER
        switch (this.mPlayingState) {
            case STATE_MOVIE_PLAYING:
                this.mLogEvent.configure(3);
                break;
            case STATE_COMMERCIAL_PLAYING:
                this.mLogEvent.configure(103);
                break;
            case STATE_TRAILER_PLAYING:
                this.mLogEvent.configure(203);
                break;
        }
        super.onDestroy();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // The thread only checks its flag between its one-second sleeps, so it ends within about a
        // second and is not interrupted. A new thread is made on the next playMovie.
        if (mTrackingThread != null) {
            mTrackingThread.active = false;
            mTrackingThread = null;
        }
    }

    /************************************************************************************************************/
    /******************************************** METHODS ACTION ************************************************/
    /************************************************************************************************************/
    public static void playMovie (final DalmeriaActivity activity, final Record movie)
    {
        new PleaseWait<RecordSet>(activity, true) {
            @Override
            public RecordSet doInBackground () throws Exception
            {
                return movie.getRecordSet("streams").sort("res");
            }

            @Override
            public void onSuccess (RecordSet streamList)
            {
                activity.triggerAction(PlayerActivity.class, "Play", movie, streamList, new RecordSet(), false);
            }
        };
    }

    /**
     * Same as playMovie, but with the "trailers" set and the trailer flag true.
     */
    public static void playTrailer (final DalmeriaActivity activity, final Record movie)
    {
        new PleaseWait<RecordSet>(activity, true) {
            @Override
            public RecordSet doInBackground () throws Exception
            {
                return movie.getRecordSet("trailers").sort("res");
            }

            @Override
            public void onSuccess (RecordSet sortedList)
            {
                activity.triggerAction(PlayerActivity.class, "Play", movie, sortedList, new RecordSet(), true);
            }
        };
    }

    /************************************************************************************************************/
    /******************************************** METHODS FOR MVP ***********************************************/
    /************************************************************************************************************/
    /**
     * FInd valid movie stream according to resolutions provided
     * 
     * @return Record
     */
    private Record getOptimalMovieStream ()
    {
        // The screen height from ImageRecord.getScreenHeight is the upper bound the stream "res"
        // values are compared with.
        int optimalResolution = ImageRecord.getScreenHeight(this);
        // The scan runs from the last stream down and takes the first whose res is not above the
        // screen height. With streams in ascending res order, that is the largest that fits.
        // Example: height 1080 with 480, 720, 1080 and 2160 picks 1080, and height 600 picks 480.
        // When none fits, the first stream is returned, and null when there is none.
        for (int i = mMovieStreams.size() - 1; i >= 0; i--) {
            if (optimalResolution >= mMovieStreams.get(i).getInt("res")) {
                return mMovieStreams.get(i);
            }
        }
        return mMovieStreams.isEmpty() ? null : mMovieStreams.get(0);
    }

    /**
     * Play the movie or find the point to start having commercial if exist
     * 
     * @param position
     */
    private void playMovie (int position, Boolean playFromCommercial)
    {
        // A commercial plays only when checkCommercials finds a due unplayed one, the content is
        // not a trailer, and the call does not come right after a commercial. For example, a start
        // at position 0 with an unplayed commercial at 0 plays that commercial first. Note that
        // checkCommercials runs first and may set mNextCommercial even when the other two
        // conditions decline it.
        if (this.checkCommercials(position) && !mIsTrailer && !playFromCommercial) {
            this.playCommercial();
        } else {
            this.mPlayingState = mIsTrailer ? STATE_TRAILER_PLAYING : STATE_MOVIE_PLAYING;

            // TRIGGER LOG EVENT FOR MOVIE_PLAY
            if (position == 0 && mPlayingLog == true) {
                if (mIsTrailer) {
                    this.mLogEvent.configure(200);
                } else {
                    this.mLogEvent.configure(0);
                }
            }

            // RESET PLAYINGLOG
            mPlayingLog = true;

            // PLAY THE MOVIE
            this.play(mCurrentMovieResolution.get("url"));
            this.enableControls(true);
            mVideoView.seekTo(position);
            // When the movie or trailer ends, the player closes.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion (MediaPlayer mp)
                {
                    finish();
                }
            });

            // CREATE TRACKING PROCESS
            this.createTrackingThread();
        }
    }

    /**
     * Play commercial, current position need to be triggered and mark stream as played
     */
    public void playCommercial ()
    {
        // SAVE CURRENT POSITION, unless a commercial paused and resumed plays again: the view then
        // holds the commercial's position, and the movie's was saved when it began
        if (this.mPlayingState != STATE_COMMERCIAL_PLAYING) {
            this.mCurrentPosition = mVideoView.getCurrentPosition();
        }
        // Saved before the state changes, so the check above still sees the state that was active
        // before this call.
        this.mPlayingState = STATE_COMMERCIAL_PLAYING;
        // TRIGGER ANALYTICS EVENT
        this.mLogEvent.configure(100);

        // The current stream's "res" value is appended to the commercial url; with res "720" the
        // url ends in 720.
        this.play(mNextCommercial.get(COMMERCIALS_FIELDS_URL) + this.getCurrentResolution());
        this.enableControls(false);
        // On completion the commercial is marked played and cleared, and the movie resumes at its
        // saved position. playFromCommercial is true, so no other commercial is checked for at
        // that moment.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion (MediaPlayer mp)
            {
                mNextCommercial.put(COMMERCIALS_FIELDS_IS_PLAYED, true);
                mNextCommercial = null;
                playMovie(mCurrentPosition, true);
            }
        });
    }

    /**
     * Passes the inverse flag to forceDisable; the controls are off while a commercial plays and
     * on for the movie.
     */
    private void enableControls (boolean enable)
    {
        mMovieController.forceDisable(!enable);
    }

    /**
     * Open and play the video
     * 
     * @param path
     */
    public void play (String path)
    {
        // The view is looked up again, the previous media is stopped and the new path started.
        // Exceptions are printed and swallowed, so a failed start leaves the view as it was.
        try {
            mVideoView = findViewById(R.id.video_view);
            mVideoView.stopPlayback();
            mVideoView.setVideoPath(path);

            mVideoView.setMediaController(mMovieController);

            mVideoView.requestFocus();
            mVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if the first commercial whose play time has been reached is still unplayed
     * 
     * @param positionOnMovie
     * @return true when that commercial should be played now
     */
    public boolean checkCommercials (int positionOnMovie)
    {
        // An empty set returns false. Otherwise the scan stops at the first commercial in list
        // order whose time has been reached. If that one is already played, the result is false
        // even when a later entry is due. For example, at position 2,000,000 with times 0 and
        // 1,800,000, the result depends only on whichever of the two the sort put first.
        if (mCommercialStreams.size() == 0) {
            return false;
        } else {
            long playTime;
            Record current;
            for (Iterator<Record> iterator = mCommercialStreams.iterator(); iterator.hasNext();) {
                current = iterator.next();
                playTime = current.getLong(COMMERCIALS_FIELDS_PLAY_TIME);
                if (positionOnMovie >= playTime) {
                    if (!current.getBool(COMMERCIALS_FIELDS_IS_PLAYED)) {
                        this.mNextCommercial = current;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Set by createTrackingThread; onStop, the UI runnable and replacement clear it.
     */
    private TrackingThread mTrackingThread;

    /**
     * Starts a thread only when commercials exist, so movies launched without commercials and
     * trailers get no polling.
     */
    private void createTrackingThread ()
    {
        if (mCommercialStreams.size() != 0) {

            // An existing thread is told to stop, and a new one takes its place.
            if (mTrackingThread != null) {
                mTrackingThread.active = false;
                mTrackingThread = null;
            }

            if (mTrackingThread == null) {
                mTrackingThread = new TrackingThread() {
                    public void run ()
                    {
                        // Once a second, on a background thread, the thread reads the view's
                        // position. When a commercial is due, it posts playMovie to the UI thread
                        // and stops its own loop. Because playFromCommercial is false, that call
                        // plays the commercial. Exceptions are printed and the loop goes on.
                        while (active) {
                            try {
                                Thread.sleep(1 * 1000);
                                int currentPosition = mVideoView.getCurrentPosition();

                                if (checkCommercials(currentPosition)) {
                                    runOnUiThread(new Runnable() {
                                        public void run ()
                                        {
                                            // The field is cleared before playMovie; after the
                                            // commercial, playMovie with playFromCommercial true
                                            // creates the next thread.
                                            mTrackingThread = null;
                                            playMovie(currentPosition, false);
                                        }
                                    });
                                    active = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                mTrackingThread.start();
            }
        }
    }

    /************************************************************************************************************/
    /******************************************** CONTROLLER FOR SUBTITLE ***************************************/
    /************************************************************************************************************/
    /**
     * Fromat subtitles and add none record to array too
     * 
     * @param movie
     * @return ArrayList<SubtitleModel>
     */
    private ArrayList<SubtitleModel> obtainMovieSubtitles (Record movie)
    {
        // The list is created once and kept in the field, so later calls see the same instance.
        if (mSubtitles == null)
            mSubtitles = new ArrayList<SubtitleModel>();

        // The "no subtitle" entry is added only when at least one subtitle exists; two subtitle
        // records give ids 0, 1 and 2 in record order.
        if (!movie.isEmpty("subtitles") && movie.getRecordSet("subtitles").size() > 0) {
            RecordSet subtitlesData = movie.getRecordSet("subtitles");
            mSubtitles.add(new SubtitleModel(0, getString(R.string.no_subtitle), "", ""));
            int id = 1;
            for (Record subtitleRecord : subtitlesData) {
                mSubtitles.add(new SubtitleModel(id, subtitleRecord.get("name"), subtitleRecord.get("locale"), subtitleRecord.get("url")));
                id++;
            }
        }

        return mSubtitles;
    }

    /**
     * Add subtitle items to captions container
     */
    private void showMovieSubtitles ()
    {
        if (mSubtitles == null) {
            mSubtitles = obtainMovieSubtitles(mMovieData);
        }

        // Rebuilds the caption menu from mSubtitles and marks the selected entry with the check
        // drawable; no entry is marked before the first pick.
        mCaptionsContainer.removeAllViews();
        for (final SubtitleModel subtitle : mSubtitles) {
            TextView txtSubtitle = (TextView) inflate(R.layout.player_menu_item, mCaptionsContainer);
            txtSubtitle.setText(subtitle.getName());
            if (subtitle.equals(mSelectedSubtitle))
                txtSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check, 0, 0, 0);
            else
                txtSubtitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check_empty, 0, 0, 0);
            txtSubtitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v)
                {
                    // Picking a different entry moves the check mark and records the choice.
                    // During Cast, the entry id is sent as the active remote track; these are the
                    // same ids obtainMediaTracks gives the tracks. Locally, the choice is only
                    // logged.
                    if (!subtitle.equals(mSelectedSubtitle)) {
                        for (int i = 0; i < mCaptionsContainer.getChildCount(); i++)
                            ((TextView) mCaptionsContainer.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check_empty, 0, 0, 0);
                        mSelectedSubtitle = subtitle;
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check, 0, 0, 0);

                        if (mMovieController.getPlaybackSource() == MediaController.PlaybackSource.CAST) {
                            if (mRemoteMediaClient != null && mRemoteControlListener != null) {
                                mRemoteControlListener.subtitleTrackChanged(subtitle.getId());
                            }
                        } else {
                            LogCat.debug("CHANGING SUBTITLES DEFAULT: " + subtitle.getName());
                        }
                    }

                }
            });
        }
    }

    /************************************************************************************************************/
    /******************************************** CONTROLLER FOR RESOLUTION *************************************/
    /************************************************************************************************************/
    /**
     * Generate ResolutionHolders for valid stream selection
     */
    private void showMovieStreamResolutions ()
    {
        // One menu item per stream, labelled with its "res". The current stream is checked and its
        // label copied to the header text.
        mResolutionsContainer.removeAllViews();
        for (final Record resolution : mMovieStreams) {
            TextView txtResolution = (TextView) inflate(R.layout.player_menu_item, mResolutionsContainer);
            txtResolution.setText(resolution.get("res"));
            if (getCurrentResolution().equals(resolution.get("res"))) {
                txtResolution.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check, 0, 0, 0);
                mTxtSelectedResolution.setText(resolution.get("res"));
            } else {
                txtResolution.setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check_empty, 0, 0, 0);
            }

            txtResolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v)
                {
                    // A different resolution moves the check, becomes the current stream and is
                    // logged. The next start event is suppressed. The media is then reloaded on
                    // the Cast device, or restarted locally at the current position through
                    // playMovie, which may play a due commercial first.
                    if (!getCurrentResolution().equals(resolution.get("res"))) {
                        for (int i = 0; i < mResolutionsContainer.getChildCount(); i++)
                            ((TextView) mResolutionsContainer.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check_empty, 0, 0, 0);
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.resolution_check, 0, 0, 0);
                        mTxtSelectedResolution.setText(resolution.get("res"));
                        mCurrentMovieResolution = resolution;

                        // ON RESOLUTION CHANGED RETURN EVENT
                        if (mIsTrailer) {
                            mLogEvent.configure(205);
                        } else {
                            mLogEvent.configure(5);
                        }

                        // Keeps playMovie from logging a new start event if the restart happens at
                        // position 0.
                        mPlayingLog = false;

                        // CHECK IF CAST HAS STARTED
                        if (mMovieController.getPlaybackSource() == MediaController.PlaybackSource.CAST) {

                            if (mRemoteControlListener != null) {
                                mRemoteControlListener.resolutionChange(mCurrentMovieResolution.get("url"));
                            }

                        } else {
                            // MEDIA PLAYER RELOAD
                            playMovie(mVideoView.getCurrentPosition(), false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the "id" of the movie record given to __Play.
     */
    public String getMovieID ()
    {
        return this.mMovieData.get("id");
    }

    /**
     * Meaningful only while mNextCommercial is set, that is between checkCommercials choosing a
     * commercial and its completion.
     */
    public String getNextCommercialID ()
    {
        return this.mNextCommercial.get("id");
    }

    /**
     * Reads the live position of the local video view, not the saved mCurrentPosition.
     */
    public int getCurrentPosition ()
    {
        return this.mVideoView.getCurrentPosition();
    }

    /**
     * Returns the "res" of the stream chosen by getOptimalMovieStream or the resolution menu.
     */
    public String getCurrentResolution ()
    {
        return this.mCurrentMovieResolution.get("res");
    }

    @Override
    public void onClick (View v)
    {
        // Shares text made of the share_text string, a space, the title, a newline and the
        // share_url; the chosen target's name is logged with code 4.
        String shareText = this.getString(R.string.share_text);
        String movieTitle = mMovieData.get("title");
        String movieUrl = mMovieData.get("share_url");

        (new ShareHelper(this, mMovieData.get("title"), shareText + " " + movieTitle + "\n" + movieUrl, new ShareHelper.ItemSelectedListener() {
            @Override
            public void onSelect (String name)
            {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("share_with", name);
                mLogEvent.configure(4, data);

            }
        })).share();
    }

    public void hideNavigationBar ()
    {
        // Each API-level check adds the flags available from that level, and the flags are
        // combined with OR, so adding LOW_PROFILE twice changes nothing.
        int uiOptions = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

    }

    /************************************************************************************************************/
    /******************************************** CAST METHODS **************************************************/
    /************************************************************************************************************/
    private void prepareSessionManager ()
    {
        // Session flow: "starting" pauses local playback and shows the cast screen; "started" and
        // "resumed" load the media remotely at the local position. A failed start or an ending
        // session first saves the remote position, then returns to local playback through
        // hideCastInterface.
        this.mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarting (CastSession castSession)
            {
                LogCat.debug("SESSION STARTING");
                showCastInterface();
            }

            @Override
            public void onSessionStarted (CastSession castSession, String s)
            {
                startCastSession(castSession);
            }

            @Override
            public void onSessionStartFailed (CastSession castSession, int i)
            {
                LogCat.debug("SESSION FAILED");
                if (mRemoteMediaClient != null) {
                    mCurrentPosition = (int) mRemoteMediaClient.getApproximateStreamPosition();
                }
                hideCastInterface();
            }

            @Override
            public void onSessionEnding (CastSession castSession)
            {
                LogCat.debug("SESSION ENDING");
                if (mRemoteMediaClient != null) {
                    mCurrentPosition = (int) mRemoteMediaClient.getApproximateStreamPosition();
                }
                hideCastInterface();
            }

            @Override
            public void onSessionEnded (CastSession castSession, int i)
            {
                LogCat.debug("SESSION ENDED");
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.addListener(mRemoteMediaListener);
                }
            }

            @Override
            public void onSessionResuming (CastSession castSession, String s)
            {
                LogCat.debug("SESSION RESUMING");
            }

            @Override
            public void onSessionResumed (CastSession castSession, boolean b)
            {
                startCastSession(castSession);
            }

            @Override
            public void onSessionResumeFailed (CastSession castSession, int i)
            {

            }

            @Override
            public void onSessionSuspended (CastSession castSession, int i)
            {
                LogCat.debug("SESSION ENDING");
            }
        };
    }

    private void prepareRemoteMediaClientListener ()
    {
        // Status updates hide the loading indicator and, once per load, apply the selected
        // subtitle after the remote player reports playing. A selection of id 0 or none is not
        // applied. A preload update turns the controller back on and routes its commands to the
        // remote control listener.
        this.mRemoteMediaListener = new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated ()
            {
                LogCat.debug(" SESSION Status updated");
                mProgress.setVisibility(View.GONE);

                if (mMediaTracksLoaded == false) {
                    if (mRemoteMediaClient != null && mRemoteMediaClient.isPlaying()) {
                        if (mSelectedSubtitle != null && mSelectedSubtitle.getId() != 0) {
                            mRemoteMediaClient.setActiveMediaTracks(new long[] {
                                mSelectedSubtitle.getId()
                            });
                            mMediaTracksLoaded = true;
                        }
                    }
                }
            }

            @Override
            public void onMetadataUpdated ()
            {
                LogCat.debug("SESSION Status metadata updated");
            }

            @Override
            public void onQueueStatusUpdated ()
            {

            }

            @Override
            public void onPreloadStatusUpdated ()
            {
                LogCat.debug("SESSION Status preload updated");
                mMovieController.setEnabled(true);
                mMovieController.updatePlayPauseIcons(true);
                mMovieController.setRemoteControlListener(mRemoteControlListener);
            }

            @Override
            public void onSendingRemoteMediaRequest ()
            {
                LogCat.debug("SESSION Status sending remote media request");
            }

            @Override
            public void onAdBreakStatusUpdated ()
            {

            }
        };
    }

    private void prepareRemoteControlListener ()
    {
        // Controller commands are forwarded to the RemoteMediaClient and the play/pause icon is
        // updated; each command does nothing while no remote client exists.
        this.mRemoteControlListener = new RemoteControlListener() {
            @Override
            public void play ()
            {
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.play();
                    mMovieController.updatePlayPauseIcons(true);
                }
            }

            @Override
            public void pause ()
            {
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.pause();
                    mMovieController.updatePlayPauseIcons(false);
                }
            }

            @Override
            public void stop ()
            {
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.stop();
                }
            }

            @Override
            public void next ()
            {

            }

            @Override
            public void previous ()
            {

            }

            @Override
            public void togglePlayback ()
            {
                if (mRemoteMediaClient != null) {
                    if (mRemoteMediaClient.isPlaying()) {
                        mRemoteMediaClient.pause();
                        mMovieController.updatePlayPauseIcons(false);
                    } else {
                        mRemoteMediaClient.play();
                        mMovieController.updatePlayPauseIcons(true);
                    }
                }
            }

            @Override
            public void skip (long seconds)
            {
                if (mRemoteMediaClient != null) {
                    // The argument is added directly to the approximate remote position before
                    // seeking.
                    mRemoteMediaClient.seek(mRemoteMediaClient.getApproximateStreamPosition() + seconds);
                }
            }

            @Override
            public void seek (long newSeek)
            {
                if (mRemoteMediaClient != null) {
                    long duration = mRemoteMediaClient.getStreamDuration();
                    // newSeek is read as thousandths of the duration; a duration of 5,400,000 and
                    // newSeek 500 seek to 2,700,000.
                    long newposition = ((duration * newSeek) / 1000);
                    mRemoteMediaClient.seek(newposition);
                    mMovieController.updateTimeInterval(newposition, duration);
                }
            }

            @Override
            public void resolutionChange (String url)
            {
                if (mRemoteMediaClient != null) {
                    // Reloads the new url at the current remote position and starts it playing; the
                    // selected subtitle is applied again.
                    mRemoteMediaClient.load(buildMediaInfo(url), true, mRemoteMediaClient.getApproximateStreamPosition());
                    // Clearing the flag makes the next playing status update apply the selected
                    // subtitle to the reloaded media.
                    mMediaTracksLoaded = false;
                }

            }

            @Override
            public void audioTrackChanged (int id)
            {
                if (mRemoteMediaClient != null) {

                }
            }

            @Override
            public void subtitleTrackChanged (int id)
            {
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.setActiveMediaTracks(new long[] {
                        id
                    });
                }
            }

            @Override
            public int getCurrentRemotePosition ()
            {
                // Returns 0 when no remote client exists.
                return mRemoteMediaClient != null ? (int) mRemoteMediaClient.getApproximateStreamPosition() : 0;
            }

            @Override
            public long getCurrentRemoteDuration ()
            {
                // Returns 0 when there is no remote client or no media info yet.
                return (mRemoteMediaClient != null && mRemoteMediaClient.getMediaInfo() != null) ? mRemoteMediaClient.getMediaInfo().getStreamDuration() : 0;
            }

            @Override
            public void resolutionChange (int id)
            {
            }
        };
    }

    private void showCastInterface ()
    {
        // Local playback is paused before the cast screen covers it; its track info is then read
        // and logged.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }

        this.getTrackInformation(mVideoView.getMediaPlayer().getTrackInfo());

        // The controller switches to the CAST source and stays shown with timeout 0. It is
        // disabled until the remote preload update enables it again, while the overlay shows the
        // movie image and a connecting message.
        mVideoView.setVisibility(View.INVISIBLE);
        mMovieController.setPlaybackSource(MediaController.PlaybackSource.CAST);
        mMovieController.show(0);
        mMovieController.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mCastInterface.setVisibility(View.VISIBLE);
        Glide.with(this).load(mMovieData.get("image")).dontAnimate().into(mCastBGImage);

        mCastMessage.setText(getString(R.string.google_cast_connecting_msg));

    }

    private void hideCastInterface ()
    {
        // Restores the video view and the DEFAULT controller source, shown for 3000 ms, then
        // resumes local playback at the position saved from the remote client. The null check
        // keeps this from playing before __Play has run.
        mVideoView.setVisibility(View.VISIBLE);
        mMovieController.setPlaybackSource(MediaController.PlaybackSource.DEFAULT);
        mMovieController.show(3000);
        mMovieController.setEnabled(true);
        mProgress.setVisibility(View.VISIBLE);
        mCastInterface.setVisibility(View.GONE);

        // BACK FROM CAST
        mCastMessage.setText(getString(R.string.cast_notification_connecting_message));

        // RESUME PLAYBACK LOCALLY
        if (mCommercialStreams != null) {
            this.playMovie(mCurrentPosition, false);
        }
    }

    /**
     * Adopts the session, loads the current stream remotely at the local position with autoplay,
     * and shows the device's friendly name.
     */
    private void startCastSession (CastSession castSession)
    {
        this.mCastSession = castSession;

        this.loadRemoteMedia(mVideoView.getCurrentPosition(), true);
        mCastMessage.setText(getString(R.string.google_cast_connected_msg, castSession.getCastDevice().getFriendlyName()));
    }

    /**
     * Needs both a session and its remote client, and returns quietly without either. It registers
     * the status listener, loads the current stream at the given position and marks subtitles as
     * not yet applied.
     */
    private void loadRemoteMedia (int position, boolean autoPlay)
    {
        if (mCastSession == null) {
            return;
        } else {
            mRemoteMediaClient = mCastSession.getRemoteMediaClient();
        }

        if (mRemoteMediaClient == null) {
            return;
        }

        this.mRemoteMediaClient.addListener(mRemoteMediaListener);
        this.mRemoteMediaClient.load(buildMediaInfo(mCurrentMovieResolution.get("url")), autoPlay, position);
        mMediaTracksLoaded = false;
    }

    /**
     * Metadata carries the title, the app name as subtitle and two images, landscape first. Tracks
     * come from the subtitle list. The stream duration is mMovieLength, which is also used for
     * trailers.
     */
    private MediaInfo buildMediaInfo (String mediaUrl)
    {

        LogCat.debug("data: " + mMovieData.toString());
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_TITLE, mMovieData.get("title"));
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, getString(R.string.app_name));
        movieMetadata.addImage(new WebImage(Uri.parse(mMovieData.get("landscape_image"))));
        movieMetadata.addImage(new WebImage(Uri.parse(mMovieData.get("image"))));

        return new MediaInfo.Builder(mediaUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(CONTENT_TYPE_VIDEO)
            .setMetadata(movieMetadata)
            .setMediaTracks(this.obtainMediaTracks())
            .setStreamDuration(this.mMovieLength)
            .build();
    }

    /**
     * Returns the index of the last track of the given type, or -1 when none matches; for types
     * video, audio, audio and a request for audio, the result is 2.
     */
    public int findTrackIndexFor (int mediaTrackType, TrackInfo[] trackInfo)
    {
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                LogCat.debug("Track number: " + trackInfo.length);
                index = i;
            }
        }
        return index;
    }

    /**
     * Logs each local track's type and language, and passes subtitle or unknown tracks to
     * getSubtitleTrack.
     */
    private List getTrackInformation (TrackInfo[] trackInfo)
    {
        List mediaTracks = new ArrayList();
        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.length; i++) {
                LogCat.debug("Media info. Type:" + trackInfo[i].getTrackType() + " Language: " + trackInfo[i].getLanguage() + ", ID: " + i);

                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE || trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN) {
                    getSubtitleTrack(i, trackInfo[i]);
                }
            }
        }
        return mediaTracks;
    }

    private MediaTrack getSubtitleTrack (int id, TrackInfo trackInfo)
    {
        LogCat.debug("Media info. Language: " + trackInfo.getLanguage() + ", ID: " + id);

        return new MediaTrack.Builder(id, MediaTrack.TYPE_TEXT)
            .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
            .setName(getValueForDefault(trackInfo.getLanguage(), "Test"))
            .setContentId("http://subtitles.example/test_sub.vtt")
            .setLanguage("en-US")
            .build();
    }

    /**
     * Substitutes defaultValue only for null; an empty string is returned as it is.
     */
    private String getValueForDefault (String value, String defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    /**
     * Builds one caption track per subtitle entry, including id 0, with the same ids the menu and
     * setActiveMediaTracks use. If mSubtitles is still null, it is filled first.
     */
    private List<MediaTrack> obtainMediaTracks ()
    {
        List<MediaTrack> mediaTracks = new ArrayList();

        if (mSubtitles == null) {
            this.obtainMovieSubtitles(mMovieData);
        }

        for (SubtitleModel subtitle : mSubtitles) {
            mediaTracks.add(new MediaTrack.Builder(subtitle.getId(), MediaTrack.TYPE_TEXT)
                .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                .setContentType(CAPTIONS_CONTENT_TYPE)
                .setName(subtitle.getName())
                .setContentId(subtitle.getUrl())
                .build());
        }

        return mediaTracks;
    }

    private void showConfirmDialog ()
    {
        // The dialog can only be closed with its buttons. Confirm ends the Cast session, which
        // also stops casting, then leaves through the superclass back handler so this check is not
        // run again. Cancel only dismisses.
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.Please_confirm)
            .setMessage(getString(R.string.google_cast_message))
            .setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialogInterface, int i)
                {
                    mCastContext.getSessionManager().endCurrentSession(true);
                    dialogInterface.dismiss();
                    PlayerActivity.super.onBackPressed();
                }
            })
            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            }).show();
        return;
    }

    /**
     * Thread carrying the active flag that the anonymous run loop in createTrackingThread polls;
     * clearing the flag ends that loop after its current sleep.
     */
    class TrackingThread extends Thread
    {
        public Boolean active = true;
    }
}
