/*
 * Covers MoviesActivity's "Genres", "List", "Package" and "Details" actions against the stub
 * server, and provides static helpers that the details tests reuse. open builds the activity from
 * an action intent, and next builds whatever activity another one started. signIn registers a user
 * and logs in with the password taken from the server's outbox. Lists page by offset. titles and
 * footer read the grid's adapter instead of its child views, so loaded items and the pager footer
 * are seen even when scrolled off screen. The server is reset before each test.
 */
package com.ixralor.movies;

import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.User;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;
import com.ixralor.movies.paginators.Paginator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubServer.reset(app);
    }

    static MoviesActivity open(String action, Object... arguments) {
        // The arguments follow the action in order, for example a first page of records and then a
        // paginator type.
        Intent intent = DalmeriaActivity.actionIntent(RuntimeEnvironment.getApplication(),
                MoviesActivity.class, action, arguments);
        return Robolectric.buildActivity(MoviesActivity.class, intent).setup().get();
    }

    /** The activity that the given one started last, built from its intent. */
    static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Copies the started intent and points it at the requested class, so the caller builds
        // exactly the activity it expects. peek followed by get consumes one start.
        Intent intent = new Intent(shadowOf(from).getNextStartedActivity()).setClass(from, type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Registers a user on the server and signs in with the password it sent. */
    static void signIn(Context context) throws Exception {
        StubServer.call("api/auth/register", "identification", "ana@example.com");
        // The password is read from the first outbox message. Because setUp resets the server,
        // that message belongs to this registration.
        String password = StubServer.call("_test/outbox").getJSONArray("messages")
                .getJSONObject(0).getString("password");
        User.login(context, "1", "ana@example.com", password, null, null);
    }

    /** The movie titles that the list's adapter holds. */
    static List<String> titles(AbsListView grid) {
        List<String> titles = new ArrayList<String>();
        // Stops at the adapter's end or at its first null item, so only the leading records are
        // cast and read.
        for (int i = 0; i < grid.getAdapter().getCount() && grid.getAdapter().getItem(i) != null; i++) {
            titles.add(((Record) grid.getAdapter().getItem(i)).get("title"));
        }
        return titles;
    }

    /** The pager's footer (spinner or message), found through the grid even while off screen. */
    static View footer(Activity activity) {
        AbsListView grid = activity.findViewById(R.id.list);
        // Walks back from the last adapter position, building each view fresh, until one contains
        // paginator_progress. Its parent is the footer that holds both the spinner and the
        // message.
        for (int i = grid.getAdapter().getCount() - 1; ; i--) {
            View progress = grid.getAdapter().getView(i, null, grid).findViewById(R.id.paginator_progress);
            if (progress != null) {
                return (View) progress.getParent();
            }
        }
    }

    @Test
    public void theGenresGridOpensTheMoviesOfAGenre() throws Exception {
        MoviesActivity genres = open("Genres", WebServices.genres(app));
        final ListView rows = genres.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        assertEquals("KOMEDIJA", ((TextView) row.findViewById(R.id.txt_rightTitle)).getText().toString());

        // Tapping the right part of the row opens that genre's list in another MoviesActivity.
        row.findViewById(R.id.right).performClick();
        MoviesActivity list = next(genres, MoviesActivity.class);
        final AbsListView grid = list.findViewById(R.id.list);
        // A GONE footer means the pager has stopped asking, so every page is in the adapter.
        waitFor(() -> footer(list).getVisibility() == View.GONE);
        // The genre has 4 movies; the page after them is empty, which ends the paging.
        assertEquals("[Leto u Beogradu, Mali zmaj, Kafana na uglu, Kapetan Pera]", titles(grid).toString());
    }

    @Test
    public void aListLoadsPagesByOffsetWhileScrollingUntilAnEmptyPage() throws Exception {
        MoviesActivity list = open("List", WebServices.latest(app, 0, new RecordSet()), Paginator.TYPE_LATEST);
        final AbsListView grid = list.findViewById(R.id.list);
        // The first page holds 10 of the 11 movies; the next one is asked for at once.
        waitFor(() -> titles(grid).size() == 11);
        // The spinner is still visible because paging has not yet reached the empty page.
        assertEquals(View.VISIBLE, footer(list).findViewById(R.id.paginator_progress).getVisibility());

        // Dragged to the end of the loaded movies: page 3 is asked for, and being empty ends it.
        grid.scrollListBy(grid.getHeight());
        waitFor(() -> footer(list).getVisibility() == View.GONE);
        assertEquals(View.GONE, footer(list).getVisibility());
        // Paged by offset and the ids shown: no movie twice.
        assertEquals(11, new HashSet<String>(titles(grid)).size());
        // Together with the set size above, this shows 11 distinct titles and no duplicates.
        assertEquals(11, titles(grid).size());
    }

    @Test
    public void aPageThatFailsShowsTheErrorAndATapOnItRetries() throws Exception {
        RecordSet firstPage = WebServices.latest(app, 0, new RecordSet());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network the next page cannot load. The footer shows the unavailable
        // message at once, without a request being made.
        shadowOf(manager).setActiveNetworkInfo(null);

        MoviesActivity list = open("List", firstPage, Paginator.TYPE_LATEST);
        TextView message = footer(list).findViewById(R.id.paginator_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.network_connection_unavailable), message.getText().toString());

        // A tap while still offline only shows a toast and leaves the footer in its error state.
        footer(list).performClick();
        assertEquals(app.getString(R.string.network_connection_still_not_available), ShadowToast.getTextOfLatestToast());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Once the network is back, a tap retries. Success brings in the 11th movie and hides the
        // message.
        footer(list).performClick();
        final AbsListView grid = list.findViewById(R.id.list);
        waitFor(() -> titles(grid).size() == 11);
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void aFavoriteSetOnARowIsKeptAndListedInTheFavorites() throws Exception {
        signIn(app);
        MoviesActivity list = open("List", WebServices.genre(app, 3, 0, new RecordSet()), Paginator.TYPE_GENRE, "3");
        final AbsListView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        final ImageView favorite = grid.getChildAt(0).findViewById(R.id.btn_favorite);
        // A null tag marks a movie that is not yet a favorite.
        assertNull(favorite.getTag());

        favorite.performClick();
        // The tag turns to "fav" and the icon to its active drawable only after the server accepts
        // the save.
        waitFor(() -> "fav".equals(favorite.getTag()));
        assertEquals(R.drawable.ic_fav_active, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        MoviesActivity favorites = open("List", WebServices.favorites(app, 0, new RecordSet()), Paginator.TYPE_FAVORITES);
        // The favorites list, fetched after the save, holds exactly the first row's movie.
        assertEquals("[" + titles(grid).get(0) + "]", titles((AbsListView) favorites.findViewById(R.id.list)).toString());
    }

    @Test
    public void aFavoriteThatTheServerRefusesLeavesTheIcon() throws Exception {
        // Signed in here, but unknown to the server: it answers success=false.
        User.login(app, "9", "nobody@example.com", "secret", null, null);
        MoviesActivity list = open("List", WebServices.genre(app, 3, 0, new RecordSet()), Paginator.TYPE_GENRE, "3");
        final AbsListView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() > 0);
        final ImageView favorite = grid.getChildAt(0).findViewById(R.id.btn_favorite);

        favorite.performClick();
        // The refusal arrives as the toast text. The tag, the inactive icon and the button's
        // visibility must all stay as they were.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Prijavite se.", ShadowToast.getTextOfLatestToast());
        assertNull(favorite.getTag());
        assertEquals(R.drawable.ic_fav_inactive, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, favorite.getVisibility());
    }

    @Test
    public void aPackageListsItsMoviesOverTheBuyFooter() throws Exception {
        Record family = WebServices.packages(app).get(0);
        // "Package" takes the package record followed by its movies as a separate record set.
        MoviesActivity screen = open("Package", family, family.getRecordSet("movies"));
        final AbsListView grid = screen.findViewById(R.id.list);
        waitFor(() -> footer(screen).getVisibility() == View.GONE);
        assertEquals("[Mali zmaj, Šumska škola, Kapetan Pera]", titles(grid).toString());
        // For a package not bought, the buy button is shown. Pending and remaining are INVISIBLE
        // rather than GONE, so they keep their space in the layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_purchase).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txt_pending).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txt_remaining).getVisibility());
    }

    @Test
    public void thePackageFooterFollowsPurchasedUntil() throws Exception {
        signIn(app);
        // The test endpoint records a three-day purchase, which the footer reports as "3 DAYS"
        // remaining in place of the buy button.
        StubServer.call("_test/pay", "user", "ana@example.com", "package", "1", "days", "3");
        Record paid = WebServices.packages(app).get(0);
        MoviesActivity active = open("Package", paid, paid.getRecordSet("movies"));
        assertEquals("3 DAYS", ((TextView) active.findViewById(R.id.txt_remaining)).getText().toString());
        assertEquals(View.VISIBLE, active.findViewById(R.id.lbl_remaining).getVisibility());
        assertEquals(View.INVISIBLE, active.findViewById(R.id.btn_purchase).getVisibility());

        // With purchased_until set to "0", the footer shows pending instead of a remaining time
        // and keeps the buy button hidden.
        paid.put("purchased_until", "0");
        MoviesActivity pending = open("Package", paid, paid.getRecordSet("movies"));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.txt_pending).getVisibility());
        assertEquals(View.INVISIBLE, pending.findViewById(R.id.txt_remaining).getVisibility());
        assertEquals(View.INVISIBLE, pending.findViewById(R.id.btn_purchase).getVisibility());
    }

    @Test
    public void detailsByIdFetchTheMovieAndOpenItsScreen() throws Exception {
        // Given only an id, the relay fetches movie 7 and starts the details screen with it as a
        // serializable HashMap under INTENT_KEY.MOVIE. It then finishes, so the relay never stays
        // on screen.
        MoviesActivity relay = open("Details", 7);
        waitFor(() -> shadowOf(relay).peekNextStartedActivity() != null);
        Intent details = shadowOf(relay).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        HashMap<?, ?> movie = (HashMap<?, ?>) details.getSerializableExtra(MovieDetailsActivity.INTENT_KEY.MOVIE.name());
        assertEquals("Šumska škola", movie.get("title"));
        assertTrue(relay.isFinishing());
    }

    @Test
    public void aMovieIdTheServerDoesNotKnowShowsTheErrorAndNoDetails() throws Exception {
        // For an id the server does not know, the relay shows the network error toast and finishes
        // without starting any activity.
        MoviesActivity relay = open("Details", 999);
        waitFor(relay::isFinishing);
        assertEquals(app.getString(R.string.network_error_occured), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(relay).getNextStartedActivity());
    }
}
