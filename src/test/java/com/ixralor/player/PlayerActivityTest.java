/*
 * Drives PlayerActivity on a 400x800 mdpi screen against StubServer. The helpers register and sign
 * in a subscribed user and make each stream and trailer URL known to ShadowMediaPlayer at LENGTH
 * ms. The player is opened through the movie details screen or directly by action intent, then the
 * tests read back its data source, menu rows and logged events. Time moves only when idle advances
 * the main looper clock, so positions, control hiding and commercial timing follow the idle calls,
 * and event polls the server until the wanted action shows. Cast tests announce a device on
 * CastContext's shared instance and inspect the RemoteMediaClient's fields.
 */
package com.ixralor.player;

import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.cast.CastControllerDialog;
import com.ixralor.cast.CastDeviceSelectionDialog;
import com.ixralor.movies.MovieDetailsActivity;
import com.ixralor.movies.MoviesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player (J11-J13), from a movie's details against the stub server, on a 400x800 screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class PlayerActivityTest {

    /**
     * Every registered file reports 60000 ms, so in local playback a seek of 500 per mille lands
     * at 30000, half of it.
     */
    private static final int LENGTH = 60000;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.reset(app);
        // Granted in every test, so none of them meets a request for this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle(long ms) {
        // Advances the main looper clock by ms, running every task that falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // Waits for the started intent, then builds the target activity with it and takes it
        // through create, start and resume.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** A registered, signed-in user whose subscription the operator has been paid for. */
    private void subscribe() throws Exception {
        StubServer.call("api/auth/register", "identification", "ana@example.com");
        // This registration's message is expected at index 0, which holds only on a freshly reset
        // server.
        String password = StubServer.call("_test/outbox").getJSONArray("messages").getJSONObject(0).getString("password");
        User.login(app, "1", "ana@example.com", password, null, null);
        // The `_test/pay` call for variation 11 comes after login, so the details screen opened
        // later sees the user as paid.
        StubServer.call("_test/pay", "user", "ana@example.com", "variation", "11");
    }

    /** The movie as the server gives it; its files are made playable, as a device would play them. */
    private Record movie(int id) throws Exception {
        // Only the URLs found under streams and trailers are registered with ShadowMediaPlayer;
        // other sources, such as commercials, need their own entries.
        Record movie = WebServices.details(app, id).getRecord("movie");
        for (String files : new String[] {"streams", "trailers"}) {
            for (Record file : movie.getRecordSet(files)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.get("url")), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            }
        }
        return movie;
    }

    /** Presses a button of the movie's details and opens the player it starts; its controls show. */
    private ActivityController<PlayerActivity> fromDetails(int id, int button) throws Exception {
        // Called only for its registration of the files; the details screen fetches the movie
        // again on its own.
        movie(id);
        // MoviesActivity with the "Details" action and the id starts MovieDetailsActivity, which
        // next picks up and sets up.
        MovieDetailsActivity details = next(Robolectric.buildActivity(MoviesActivity.class, DalmeriaActivity
                .actionIntent(app, MoviesActivity.class, "Details", id)).setup().get(), MovieDetailsActivity.class).get();
        // The button becomes visible only once the details have loaded.
        waitFor(() -> details.findViewById(button).getVisibility() == View.VISIBLE);
        details.findViewById(button).performClick();
        ActivityController<PlayerActivity> player = next(details, PlayerActivity.class);
        // Two seconds of playback pass here, so later positions include them: a pause after
        // idle(4000) expects about 6000.
        idle(2000);
        return player;
    }

    /** The player as PlayerActivity.playMovie opens it with these streams. */
    private ActivityController<PlayerActivity> play(Record movie, RecordSet streams) {
        // The arguments follow the Play action's order: movie, streams, commercials (empty here)
        // and false.
        return Robolectric.buildActivity(PlayerActivity.class, DalmeriaActivity.actionIntent(app,
                PlayerActivity.class, "Play", movie, streams, new RecordSet(), false)).setup();
    }

    /** The last event of this action that reached log/event. */
    private static JSONObject event(String action) throws Exception {
        // A one-slot array lets the lambda store the match, since a captured local must be
        // effectively final.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            JSONArray events = StubServer.call("_test/events").getJSONArray("events");
            // Scans from the newest event backwards and stops at the first match, so the latest
            // event of that action is returned.
            for (int i = events.length() - 1; i >= 0 && found[0] == null; i--) {
                if (action.equals(events.getJSONObject(i).getString("action"))) found[0] = events.getJSONObject(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String stream(PlayerActivity player) throws Exception {
        // Reads the private dataSource field of the shadow's DataSource, because the player offers
        // no way to read the URL it set.
        return (String) field(shadowOf(((VideoView) player.findViewById(R.id.video_view)).getMediaPlayer()).getDataSource(), "dataSource");
    }

    private static List<String> rows(ViewGroup menu) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView row = (TextView) menu.getChildAt(i);
            // A row counts as checked when its left compound drawable came from resolution_check;
            // checked rows get a leading *, as in [360, *720].
            boolean checked = shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.resolution_check;
            rows.add((checked ? "*" : "") + row.getText());
        }
        return rows;
    }

    /** What the receiver holds, which the app itself never reads back. */
    private static Object field(Object receiver, String name) throws Exception {
        // getDeclaredField looks only at the receiver's own class, so a field declared on a
        // superclass throws NoSuchFieldException.
        Field field = receiver.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(receiver);
    }

    private static void seek(PlayerActivity player, int perMille) {
        SeekBar bar = player.findViewById(R.id.seek_bar);
        // Calls the registered listener in the order a drag produces (start, progress with
        // fromUser true, stop), so the player treats it as a user seek.
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(bar);
        bar.setProgress(perMille);
        user.onProgressChanged(bar, perMille, true);
        user.onStopTrackingTouch(bar);
        // Runs whatever the stop of tracking posted, such as the seek and its log call.
        idle(0);
    }

    @Test
    public void playShowsTheMovieWithControlsThatPauseSeekAndLogUntilBack() throws Exception {
        subscribe();
        ActivityController<PlayerActivity> controller = fromDetails(4, R.id.btn_play);
        PlayerActivity player = controller.get();
        VideoView video = player.findViewById(R.id.video_view);
        // On an 800-tall screen the 720 stream is the largest that fits.
        assertTrue(stream(player).contains("/media/4/720.mp4"));
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.media_contoroller).getVisibility());
        assertEquals("Mali zmaj", ((TextView) player.findViewById(R.id.tv_movieTitle)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_movieTitle).getVisibility());
        JSONObject playing = event("playing");
        // The playing event carries model, foreign_key and resolution, here joined as "Movie 4
        // 720".
        assertEquals("Movie 4 720", playing.get("model") + " " + playing.get("foreign_key") + " " + playing.get("resolution"));

        idle(4000);
        player.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(video.isPlaying());
        // 2000 ms from fromDetails plus the 4000 just idled, with 1000 ms tolerance.
        assertEquals(6000, event("pause").getInt("position"), 1000);
        player.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(video.isPlaying());
        // Resuming logs a play event that carries a position.
        assertTrue(event("play").has("position"));

        seek(player, 500);
        // Progress 500 of 1000 on a 60000 ms movie gives 30000.
        assertEquals(LENGTH / 2, video.getCurrentPosition(), 1000);
        JSONObject skip = event("skip");
        // skip_from is where playback stood when the seek began, still about the 6000 of the
        // pause.
        assertEquals(6000, skip.getInt("skip_from"), 1000);
        assertEquals(30000, skip.getInt("skip_to"));

        idle(3000);
        // Three idle seconds after the last touch hide both the controls and the title.
        assertEquals(View.GONE, player.findViewById(R.id.media_contoroller).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.tv_movieTitle).getVisibility());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // The exit event is sent as the activity goes through pause, stop and destroy, so these
        // run before it is read.
        controller.pause().stop().destroy();
        assertEquals("Movie", event("exit").getString("model"));
    }

    @Test
    public void theMenusListSubtitlesAndSwitchTheStreamAtThePosition() throws Exception {
        subscribe();
        PlayerActivity player = fromDetails(4, R.id.btn_play).get();
        ViewGroup captions = player.findViewById(R.id.captions_container);
        player.findViewById(R.id.btn_closed_captions).performClick();
        assertEquals(View.VISIBLE, captions.getVisibility());
        assertEquals("[Bez titla, Srpski, English]", rows(captions).toString());
        // Child 2 is the third caption row; clicking it moves the check mark there.
        captions.getChildAt(2).performClick();
        assertEquals("[Bez titla, Srpski, *English]", rows(captions).toString());

        // With the 2000 from fromDetails, about 12000 ms have played before the switch.
        idle(10000);
        player.findViewById(R.id.txt_selected_resolution).performClick();
        ViewGroup resolutions = player.findViewById(R.id.movie_menu_container);
        assertEquals("[360, *720]", rows(resolutions).toString());
        resolutions.getChildAt(0).performClick();
        idle(0);
        assertTrue(stream(player).contains("/media/4/360.mp4"));
        // The new stream resumes at the old position, about 12000.
        assertEquals(12000, ((VideoView) player.findViewById(R.id.video_view)).getCurrentPosition(), 1000);
        assertEquals("360", event("resolution_change").getString("resolution"));
        // The menus are built again for the new stream; the chosen subtitle stays checked.
        assertEquals("[*360, 720]", rows(resolutions).toString());
        assertEquals("[Bez titla, Srpski, *English]", rows(captions).toString());
    }

    @Test
    public void shareSendsTheMovieToThePickedAppAndLogsWhich() throws Exception {
        subscribe();
        // A ResolveInfo is registered for plain-text ACTION_SEND, so the share chooser lists
        // exactly one item, which clickOnItem(0) picks.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        PlayerActivity player = fromDetails(4, R.id.btn_play).get();

        player.findViewById(R.id.btn_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        // (?s) lets .+ span lines; the text must end with the title, a newline and a movie URL
        // ending in _4.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).+ Mali zmaj\nhttp://.+/movie/.+_4"));
        assertEquals("Mail", event("share").getString("share_with"));
    }

    @Test
    public void theTrailerPlaysWithoutTitleShareOrCastAndEndsWithIt() throws Exception {
        // Announced before the player opens, so the route button could show, yet a trailer keeps
        // it gone.
        CastContext.getSharedInstance(app).announceDevice("TV");
        ActivityController<PlayerActivity> controller = fromDetails(1, R.id.btn_trailer);
        PlayerActivity player = controller.get();
        assertTrue(stream(player).contains("/media/1/trailer_360.mp4"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.media_contoroller).getVisibility());
        for (int id : new int[] {R.id.tv_movieTitle, R.id.btn_share, R.id.media_route_button}) {
            assertEquals(View.GONE, player.findViewById(id).getVisibility());
        }
        assertEquals("Trailer", event("playing").getString("model"));

        // Idling the full LENGTH plays the trailer to its end, which finishes the player.
        idle(LENGTH);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("Trailer", event("exit").getString("model"));
    }

    @Test
    public void castingPlaysOnTheReceiverFromTheLocalPositionAndResumesLocallyAfter() throws Exception {
        subscribe();
        PlayerActivity player = fromDetails(4, R.id.btn_play).get();
        View route = player.findViewById(R.id.media_route_button);
        // A device announced after the player opened still makes the route button visible.
        CastContext.getSharedInstance(app).announceDevice("TV");
        assertEquals(View.VISIBLE, route.getVisibility());
        idle(1000);
        route.performClick();
        idle(0);
        DialogFragment chooser = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("MediaRouteChooserDialogFragment");
        assertTrue(chooser instanceof CastDeviceSelectionDialog);
        ((ViewGroup) ((ViewGroup) chooser.getDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        idle(0);

        RemoteMediaClient receiver = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        assertTrue(((String) field(receiver.getMediaInfo(), "mContentId")).contains("/media/4/720.mp4"));
        // 2000 from fromDetails plus the 1000 idled before the route click.
        assertEquals(3000, receiver.getApproximateStreamPosition(), 1000);
        assertTrue(receiver.isPlaying());
        // Local video is hidden while the receiver plays, and the status message names the device.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.video_view).getVisibility());
        assertEquals("Film se prikazuje na uređaju TV", ((TextView) player.findViewById(R.id.tv_cast_status_msg)).getText().toString());

        player.findViewById(R.id.btn_play_pause).performClick();
        idle(0);
        assertFalse(receiver.isPlaying());
        assertEquals(app.getString(R.string.player_play), ((TextView) player.findViewById(R.id.btn_play_pause)).getText().toString());
        // Seeking while the receiver is paused moves the receiver's position, checked here with no
        // tolerance.
        seek(player, 10);
        assertEquals(47400, receiver.getApproximateStreamPosition());
        player.findViewById(R.id.btn_closed_captions).performClick();
        ((ViewGroup) player.findViewById(R.id.captions_container)).getChildAt(1).performClick();
        // Caption row 1 becomes active track id 1 on the receiver.
        assertEquals(1L, ((long[]) field(receiver, "mActiveTrackIds"))[0]);
        // Played on, then a resolution change reloads on the receiver, which gets the chosen subtitle again.
        player.findViewById(R.id.btn_play_pause).performClick();
        idle(0);
        player.findViewById(R.id.txt_selected_resolution).performClick();
        ((ViewGroup) player.findViewById(R.id.movie_menu_container)).getChildAt(0).performClick();
        idle(0);
        assertTrue(((String) field(receiver.getMediaInfo(), "mContentId")).contains("/media/4/360.mp4"));
        // After the reload of the 360 stream, exactly one track, id 1, is active.
        assertEquals("[1]", Arrays.toString((long[]) field(receiver, "mActiveTrackIds")));

        // With a session connected, the route button opens the controller dialog, whose first
        // content child ends casting.
        route.performClick();
        idle(0);
        DialogFragment stop = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("MediaRouteControllerDialogFragment");
        assertTrue(stop instanceof CastControllerDialog);
        ((ViewGroup) stop.getDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_view).getVisibility());
        assertTrue(((VideoView) player.findViewById(R.id.video_view)).isPlaying());
        // Local playback resumes at the receiver's last position, 47400 within 1000.
        assertEquals(47400, ((VideoView) player.findViewById(R.id.video_view)).getCurrentPosition(), 1000);
    }

    @Test
    public void confirmingBackEndsASessionThatWasConnectedBeforeThePlayerOpened() throws Exception {
        subscribe();
        CastContext cast = CastContext.getSharedInstance(app);
        cast.announceDevice("TV");
        // The session is started before the player opens, so the player finds it already
        // connected.
        cast.getSessionManager().startSession(cast.getDevices().get(0));
        PlayerActivity player = fromDetails(4, R.id.btn_play).get();
        player.onBackPressed();
        // Back with a connected session asks for confirmation; the positive button ends the
        // session and finishes the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());
        assertEquals(null, cast.getSessionManager().getCurrentCastSession());
    }

    @Test
    public void commercialsPlayAtTheirTimesAndAPauseKeepsTheMoviesPlace() throws Exception {
        subscribe();
        Record movie = movie(4);
        // Length is given in minutes: 60000 / 60000 = 1.
        movie.put("length", LENGTH / 60000);
        RecordSet ads = new RecordSet(new Record("id", 1, "url", "http://ads.example/1_"), new Record("id", 2, "url", "http://ads.example/2_"));
        for (Record ad : ads) {
            // The player appends the stream's resolution to an ad's url, so each ad is registered
            // as "..._720" with a length of 5000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.get("url") + "720"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, DalmeriaActivity.actionIntent(app,
                PlayerActivity.class, "Play", movie, movie.getRecordSet("streams").sort("res"), ads, false)).setup();
        PlayerActivity player = controller.get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("http://ads.example/1_720", stream(player)); // the first is due at 0
        // 5100 ms passes the first ad's 5000, so the movie stream takes over.
        idle(5100);
        assertTrue(stream(player).contains("/media/4/720.mp4"));
        idle(1000);
        controller.pause().resume(); // the tracking goes on after a pause
        Thread.sleep(1500); // past the stopped tracking's last look
        // Half the movie's length brings playback to where the second commercial takes over.
        idle(LENGTH / 2);
        waitFor(() -> stream(player).startsWith("http://ads.example/2_"));
        assertTrue(stream(player).startsWith("http://ads.example/2_"));
        // the movie's place when the commercial began (the tracking looks once a second)
        int place = (int) field(player, "mCurrentPosition");
        // The saved place is at least 30000, since the movie had reached half its length.
        assertTrue(place >= LENGTH / 2);
        idle(2000);
        controller.pause().resume(); // paused in the commercial: it plays again, then the movie where it was
        idle(5100);
        assertTrue(stream(player).contains("/media/4/720.mp4"));
        // After the replayed commercial the movie resumes within 1500 ms of the saved place.
        assertEquals(place, video.getCurrentPosition(), 1500);
    }

    @Test
    public void theStreamIsTheLargestNotTallerThanTheScreenElseTheFirst() throws Exception {
        subscribe();
        Record movie = movie(5);
        // Streams are sorted by res; at 800 tall, 720 is the largest that fits.
        assertTrue(stream(play(movie, movie.getRecordSet("streams").sort("res")).get()).contains("/media/5/720.mp4"));
        // At 300 tall no stream fits, so the first sorted one, 360, is chosen.
        RuntimeEnvironment.setQualifiers("w1280dp-h300dp");
        assertTrue(stream(play(movie, movie.getRecordSet("streams").sort("res")).get()).contains("/media/5/360.mp4"));
    }

    @Test
    public void anEmptyStreamListEndsThePlayerWithAMessage() throws Exception {
        // The movie's streams are registered, but an empty list is passed, so the player finishes
        // with a toast.
        PlayerActivity player = play(movie(3), new RecordSet()).get();
        assertTrue(player.isFinishing());
        assertEquals("Video files missing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trailerControlsLogTrailerCodes() throws Exception {
        PlayerActivity player = fromDetails(1, R.id.btn_trailer).get();
        player.findViewById(R.id.btn_play_pause).performClick();
        player.findViewById(R.id.btn_play_pause).performClick();
        // A trailer seek logs skip with the trailer's model and id, like pause and play.
        seek(player, 100);
        for (String action : new String[] {"pause", "play", "skip"}) {
            JSONObject event = event(action);
            // The action is the assertion message, so a failure names the event that was wrong.
            assertEquals(action, "Trailer 1", event.get("model") + " " + event.get("foreign_key"));
        }
    }
}
