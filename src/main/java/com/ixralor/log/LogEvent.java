/*
 * Reports player events to a statistics web service. A caller passes one of the int event codes to
 * configure. The code's numeric range decides the model name and where the id comes from. For some
 * actions the current position or resolution is read from the PlayerActivity. The caller's extra
 * entries are then merged in, and the map goes to send. send posts the map as a JSON string from
 * an AsyncTask, so configure returns before the request is made and learns nothing of its outcome.
 */
package com.ixralor.log;

import android.os.AsyncTask;

import com.ixralor.api.WebServices;
import com.ixralor.player.PlayerActivity;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent
{
    /**
     * Codes are grouped by range: below 100 is a movie event, 100 to 199 a commercial, 200 and up
     * a trailer. Commercial and trailer codes are the movie code plus 100 or 200, e.g. MOVIE_EXIT
     * 3, COMMERCIAL_EXIT 103, TRAILER_EXIT 203.
     */
    public static final int MOVIE_PLAYING           = 0;
    public static final int MOVIE_PAUSE             = 1;
    public static final int MOVIE_SKIP              = 2;
    public static final int MOVIE_EXIT              = 3;
    public static final int MOVIE_SHARE             = 4;
    public static final int MOVIE_RESOLUTION_CHANGE = 5;
    public static final int MOVIE_PLAY              = 6;

    public static final int COMMERCIAL_PLAYING = 100;
    public static final int COMMERCIAL_EXIT    = 103;

    public static final int TRAILER_PLAYING           = 200;
    public static final int TRAILER_PAUSE             = 201;
    public static final int TRAILER_SKIP              = 202;
    public static final int TRAILER_EXIT              = 203;
    public static final int TRAILER_RESOLUTION_CHANGE = 205;
    public static final int TRAILER_PLAY              = 206;

    /**
     * Values written under the "action" key; the switch in configure maps each code to one of
     * these.
     */
    private final String ACTION_PLAYING           = "playing";
    private final String ACTION_PAUSE             = "pause";
    private final String ACTION_PLAY              = "play";
    private final String ACTION_SKIP              = "skip";
    private final String ACTION_EXIT              = "exit";
    private final String ACTION_SHARE             = "share";
    private final String ACTION_RESOLUTION_CHANGE = "resolution_change";

    /**
     * Public keys that configure never sets itself; callers pass them in extraData, e.g. skip_from
     * and skip_to with a skip event.
     */
    public static final String DATA_SKIP_FROM = "skip_from";
    public static final String DATA_SKIP_TO   = "skip_to";
    public static final String DATA_SHARE_WITH = "share_with";

    private final String DATA_POSITION    = "position";
    private final String DATA_RESOLUTION  = "resolution";

    /**
     * Read at event time for the id, position and resolution, and handed to the web service call
     * on the background thread.
     */
    PlayerActivity mActivity;

    public LogEvent(PlayerActivity activity) {
        mActivity = activity;
    }

    public void configure(int action) {
        // Same event with no extra entries.
        configure(action, new HashMap<String, Object>());
    }

    /**
     * Builds the event map and sends it in the background. Caller entries in extraData are added
     * last, so they overwrite model, foreign_key, action, position or resolution when a key matches.
     */
    public void configure(int action, HashMap<String, Object> extraData) {

        // A fresh map, so the caller's extraData is never modified, and the background task gets a
        // map of its own.
        HashMap<String, Object> data = new HashMap<String, Object>();

        String model = "";
        String modelID = "";

        // Example: TRAILER_PAUSE 201 fails the first two tests, so model is "Trailer" and the id
        // comes from getMovieID; 150 would give "Commercial" with getNextCommercialID.
        if(action < COMMERCIAL_PLAYING) {
            model = "Movie";
            modelID = mActivity.getMovieID();
        } else if(action >= COMMERCIAL_PLAYING && action < TRAILER_PLAYING) {
            model = "Commercial";
            modelID = mActivity.getNextCommercialID();
        } else {
            model = "Trailer";
            modelID = mActivity.getMovieID();
        }

        data.put("model", model);
        data.put("foreign_key", modelID);

        String actionName = "";
        // Pause, play and exit also record the playback position; playing and resolution change
        // record the resolution; skip and share add nothing. A code in none of the cases, such as
        // 7, is still sent, with its range's model and actionName as first set.
        switch (action)
        {
            case MOVIE_PAUSE: case TRAILER_PAUSE:
                actionName = ACTION_PAUSE;
                data.put(DATA_POSITION, mActivity.getCurrentPosition());
                break;
            case MOVIE_PLAY: case TRAILER_PLAY:
                data.put(DATA_POSITION, mActivity.getCurrentPosition());
                actionName = ACTION_PLAY;
                break;
            case MOVIE_PLAYING: case COMMERCIAL_PLAYING: case TRAILER_PLAYING:
                actionName = ACTION_PLAYING;
                data.put(DATA_RESOLUTION, mActivity.getCurrentResolution());
                break;
            case MOVIE_SKIP: case TRAILER_SKIP:
                actionName = ACTION_SKIP;
                break;
            case MOVIE_EXIT: case COMMERCIAL_EXIT: case TRAILER_EXIT:
                data.put(DATA_POSITION, mActivity.getCurrentPosition());
                actionName = ACTION_EXIT;
                break;
            case MOVIE_SHARE:
                actionName = ACTION_SHARE;
                break;
            case MOVIE_RESOLUTION_CHANGE: case TRAILER_RESOLUTION_CHANGE:
                data.put(DATA_RESOLUTION, mActivity.getCurrentResolution());
                actionName = ACTION_RESOLUTION_CHANGE;
                break;
        }

        data.put("action", actionName);
        data.putAll(extraData);

        send(data);
    }

    private void send(final HashMap<String, Object> data)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {

                try
                {
                    // Built on the background thread from the map created in configure, so later
                    // calls do not touch this event's data.
                    JSONObject json = new JSONObject(data);
                    WebServices.statistic(mActivity, json.toString());
                } catch (IOException e) {
                    // Failures are only printed; the event is dropped with no retry, and the
                    // caller is not told.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
