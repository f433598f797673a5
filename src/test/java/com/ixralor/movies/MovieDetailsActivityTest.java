/*
 * Drives MovieDetailsActivity against the stub server and checks what it shows and starts. The
 * screen is reached through MoviesActivity's "Details" relay or a list row, then checked for
 * fields, play and trailer routing, synopsis trimming, layouts per screen size and favorites.
 * Helpers from MoviesActivityTest open the relay, build the activity it started and sign in.
 * waitFor polls until the screen's pending bar is gone. setUp resets the server before every test,
 * so a sign-in or favorite made by one test is not seen by the next.
 */
package com.ixralor.movies;

import static com.ixralor.movies.MoviesActivityTest.next;
import static com.ixralor.movies.MoviesActivityTest.open;
import static com.ixralor.movies.MoviesActivityTest.signIn;
import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.movies.paginators.Paginator;
import com.ixralor.subscription.SubscriptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailsActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.reset(app);
    }

    /** The details of a movie as a push message or a link opens them: MoviesActivity "Details". */
    private MovieDetailsActivity details(int id) throws Exception {
        // The details screen loads asynchronously. The helper returns only once the pending bar is
        // GONE, so callers can read its views at once.
        MovieDetailsActivity details = next(open("Details", id), MovieDetailsActivity.class);
        waitFor(() -> details.findViewById(R.id.bar_pending).getVisibility() == View.GONE);
        return details;
    }

    private static String text(MovieDetailsActivity details, String tag) {
        // Fields without ids are found by tag from the decor view, for example "+genres". A
        // missing tag gives null, and the call then fails with an exception.
        return ((TextView) details.getWindow().getDecorView().findViewWithTag(tag)).getText().toString();
    }

    /** Whom the activity started last, and with which action. */
    private static String started(MovieDetailsActivity from) throws Exception {
        // The start may follow a background load, so the helper waits with peek, which leaves the
        // intent in place. get then removes it, so a later call sees only a newer start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Yields for example ".player.PlayerActivity Play false": the class name relative to the
        // package, the "_action" extra, and the raw value of the "_argument-3" extra.
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("_action")
                + " " + intent.getExtras().get("_argument-3");
    }

    @Test
    public void aListRowOpensTheDetailsAndTheRecommendedOpenTheirs() throws Exception {
        // The list is opened with a genre's first page fetched directly, offset 0, plus the
        // paginator type and the genre id as a string.
        MoviesActivity list = open("List", WebServices.genre(app, 3, 0, new RecordSet()), Paginator.TYPE_GENRE, "3");
        final AbsListView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        MovieDetailsActivity details = next(list, MovieDetailsActivity.class);
        waitFor(() -> details.findViewById(R.id.bar_pending).getVisibility() == View.GONE);

        assertEquals("Leto u Beogradu", ((TextView) details.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Summer in Belgrade (2016)", text(details, "+original_title"));
        assertEquals("Komedija | Drama", text(details, "+genres"));
        assertEquals("95 min", text(details, "+duration"));
        assertEquals("IMDb: 7.2", text(details, "+rating"));
        ImageView awards = details.findViewById(R.id.img_awards);
        assertEquals(R.drawable.ic_award, shadowOf(awards.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_play).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_trailer).getVisibility());

        details.findViewById(R.id.btn_info).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.info).getVisibility());
        assertEquals("Audio: Srpski", text(details, "+audio"));

        final LinearLayout strip = details.findViewById(R.id.recommended_list);
        // The recommended strip fills from a separate request. The loop alternates a 100 ms
        // advance of the looper clock with a real 20 ms sleep, up to 100 rounds, until a child
        // appears.
        for (int i = 0; i < 100 && strip.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        strip.getChildAt(0).performClick();
        MovieDetailsActivity recommended = next(details, MovieDetailsActivity.class);
        // The expected title is read from the same service call rather than written into the test,
        // so it follows whatever record the stub returns first.
        assertEquals(WebServices.recommended(app, 2).get(0).get("title"),
                ((TextView) recommended.findViewById(R.id.txt_title)).getText().toString());
    }

    @Test
    public void playAndTrailerGoWhereTheMovieAllows() throws Exception {
        signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Movie 3 shows the free label and no trailer. Its play button starts PlayerActivity with
        // the third argument false, while the trailer of movie 1 below passes true.
        MovieDetailsActivity free = details(3);
        assertEquals(View.VISIBLE, free.findViewById(R.id.txt_free).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.btn_trailer).getVisibility());
        free.findViewById(R.id.btn_play).performClick();
        assertEquals(".player.PlayerActivity Play false", started(free));

        MovieDetailsActivity unpaid = details(1);
        unpaid.findViewById(R.id.btn_trailer).performClick();
        assertEquals(".player.PlayerActivity Play true", started(unpaid));
        // For a movie that is not paid for, play leads to SubscriptionsActivity instead of the
        // player. The trailer's intent was already taken by started(), so this wait only sees the
        // new start.
        unpaid.findViewById(R.id.btn_play).performClick();
        waitFor(() -> shadowOf(unpaid).peekNextStartedActivity() != null);
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongSynopsisIsShortened() throws Exception {
        Record movie = WebServices.details(app, 1).getRecord("movie");
        StringBuilder description = new StringBuilder();
        // Appends a 12-character phrase until the text is at least 300 characters long, which is
        // 25 times and exactly 300. That is well past the 200 characters the screen keeps.
        while (description.length() < 300) {
            description.append("Duga prica. ");
        }
        movie.put("description", description.toString());
        // The edited record is handed to "Details" whole. The screen must show this record's
        // description, not the server's copy.
        MovieDetailsActivity details = next(open("Details", movie), MovieDetailsActivity.class);

        TextView synopsis = details.findViewById(R.id.description);
        // Expected text: the first 200 characters, then "... ", then the full-description string
        // resource.
        assertEquals(description.substring(0, 200) + "... " + app.getString(R.string.full_description),
                synopsis.getText().toString());
    }

    @Test
    public void theDetailsOpenOnAPhoneInLandscapeAndOnALargeScreenInPortrait() throws Exception {
        for (String screen : new String[] {"land", "w480dp-h800dp-large-port"}) {
            // Setting the qualifiers before each build makes that pass inflate the layout for that
            // screen. The screen string doubles as the assertion message, so a failure names the
            // configuration.
            RuntimeEnvironment.setQualifiers(screen);
            MovieDetailsActivity details = details(1);
            assertEquals(screen, "Poslednji voz", ((TextView) details.findViewById(R.id.txt_title)).getText().toString());
        }
    }

    @Test
    public void aWatchButtonMadeWithAStyleShowsWhatItIsSet() {
        // Built from code with a null attribute set and style 0, so nothing comes from XML
        // attributes.
        WatchButtonView button = new WatchButtonView(app, null, 0);
        button.set("Gledaj", null, R.drawable.play_ic, R.drawable.btn_purple);
        // The label is expected in the button's last child.
        View top = button.getChildAt(button.getChildCount() - 1);
        assertEquals("Gledaj", ((TextView) top.findViewById(R.id.play_label)).getText().toString());
    }

    @Test
    public void theFavoriteSetOnTheDetailsIsKeptByTheServer() throws Exception {
        signIn(app);
        MovieDetailsActivity details = details(1);
        final View favorite = details.findViewById(R.id.btn_favorite);
        favorite.performClick();
        // The tag turns to "fav" only after the save completes. Waiting on it ensures the
        // favorites query below runs after the server has stored the change.
        waitFor(() -> "fav".equals(favorite.getTag()));
        RecordSet favorites = WebServices.favorites(app, 0, new RecordSet());
        assertEquals(1, favorites.size());
        assertEquals("Poslednji voz", favorites.get(0).get("title"));
        // A non-empty "is_favorite" field means the server's record carries the flag, not only the
        // screen.
        assertFalse(favorites.get(0).isEmpty("is_favorite"));
        assertEquals(View.VISIBLE, favorite.getVisibility());
    }
}
