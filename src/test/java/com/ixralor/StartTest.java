/*
 * Runs the app's start flows end to end against StubServer, which is reset before each test, using
 * StartRun's helpers to launch the Launcher, wait for each started activity and open it. Most
 * tests check where a tap leads by reading the next started intent's class, its _action and its
 * numbered _argument extras without opening it. finishAll after each test clears the screens so
 * nothing carries over. home and dashboard differ only in whether the terms were accepted first,
 * which decides whether a Terms screen follows the splash.
 */
package com.ixralor;

import static com.ixralor.StartRun.app;
import static com.ixralor.StartRun.idle;
import static com.ixralor.StartRun.launch;
import static com.ixralor.StartRun.next;
import static com.ixralor.StartRun.resume;
import static com.ixralor.StartRun.started;
import static com.ixralor.StartRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.data.ViewPagerAdapter;
import com.ixralor.account.AccountActivity;
import com.ixralor.api.StubServer;
import com.ixralor.index.IndexActivity;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.packages.PackagesActivity;
import com.ixralor.scanner.CouponsActivity;
import com.ixralor.subscription.SubscriptionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The start's jobs, each from the launcher as the app joins it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Before
    public void server() throws Exception {
        StubServer.reset(app());
    }

    @After
    public void finish() {
        StartRun.finishAll();
    }

    private static Intent main() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /** Starts the app and returns the screen that follows the splash. */
    private static IndexActivity home() throws Exception {
        // The launched screen is the splash; home waits up to 10 s for the screen after it, then
        // idles 300 ms so that screen can load.
        launch(main());
        IndexActivity home = (IndexActivity) next(10000);
        idle(300);
        return home;
    }

    private static IndexActivity dashboard() throws Exception {
        // With the terms accepted beforehand, the splash leads straight to the dashboard and no
        // Terms screen comes.
        User.acceptTermsAndConditions(app());
        return home();
    }

    private static int count(ListView list) {
        // A list that has no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The next screen started is cls running action with the given arguments after a result set. */
    private static void assertOpens(Class<?> cls, String action, Object... arguments) throws Exception {
        // The intent is taken off the queue but not opened, so the calling screen stays current
        // for the next click.
        Intent intent = started(5000);
        assertNotNull(cls.getSimpleName() + " " + action + " not opened", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getStringExtra("_action"));
        // Expected arguments are compared from _argument-1 on, and _argument-0 is never checked;
        // int arguments must match Integer extras.
        for (int i = 0; i < arguments.length; i++) {
            assertEquals(arguments[i], intent.getExtras().get("_argument-" + (i + 1)));
        }
    }

    private static void click(View view) throws Exception {
        view.performClick();
        // The 400 ms lets the click's handlers, and any request or animation they start, finish
        // before the next check.
        idle(400);
    }

    @Test
    public void splashLoadsTheHomeAndRetriesAfterANetworkError() throws Exception {
        User.acceptTermsAndConditions(app());
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the splash shows its error instead of loading; the current
        // network is kept so it can be restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        IndexActivity splash = (IndexActivity) launch(main());
        TextView error = splash.findViewById(R.id.txt_error);
        assertTrue(error.isShown());
        assertEquals(app().getString(R.string.network_connection_unavailable) + "\n\n"
                + app().getString(R.string.tap_screen_to_try_again), error.getText().toString());
        assertFalse(splash.findViewById(R.id.bar_progress).isShown());

        shadowOf(manager).setActiveNetworkInfo(network);
        // A tap anywhere on the content retries: the progress bar shows at once, and the dashboard
        // follows.
        splash.findViewById(android.R.id.content).performClick();
        assertTrue(splash.findViewById(R.id.bar_progress).isShown());
        IndexActivity dashboard = (IndexActivity) next(10000);
        // The splash finishes itself once the dashboard opens.
        assertTrue(splash.isFinishing());
        assertTrue(dashboard.isDashboard());
        // The header (Top 10, Latest) and 4 rows: 5 cells of the app and the server's 2 categories.
        assertEquals(5, ((ListView) dashboard.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void termsOnFirstRunAreRemembered() throws Exception {
        // Without accepted terms, the screen after the splash finishes at once and a Terms screen
        // follows.
        assertTrue(home().isFinishing());
        IndexActivity terms = (IndexActivity) next(1000);
        assertEquals("Terms", terms.getAction());
        assertTrue(texts(terms.getWindow().getDecorView(), new ArrayList<String>()).get(0).startsWith("Uslovi"));
        // Cancelling closes the terms, starts nothing within 300 ms and records nothing, so the
        // next start shows the terms again.
        click(terms.findViewById(R.id.btn_cancel));
        assertTrue(terms.isFinishing());
        assertNull(started(300));
        assertFalse(User.hasAcceptedTermsAndConditions(app()));

        home();
        terms = (IndexActivity) next(1000);
        // Accepting opens a dashboard that stays, and from then on a start leads straight to a
        // dashboard that doesn't finish.
        click(terms.findViewById(R.id.btn_accept));
        IndexActivity dashboard = (IndexActivity) next(1000);
        assertTrue(dashboard.isDashboard() && !dashboard.isFinishing());
        assertTrue(User.hasAcceptedTermsAndConditions(app()));
        assertFalse(home().isFinishing());
    }

    @Test
    public void sliderSlidesAndOpensItsMoviesAndPackages() throws Exception {
        IndexActivity dashboard = dashboard();
        ViewPager pager = dashboard.findViewById(R.id.pager_galery);
        ViewPagerAdapter slides = (ViewPagerAdapter) pager.getAdapter();
        // Five slides, each with its own dot.
        assertEquals(5, slides.getCount());
        assertEquals(5, ((ViewGroup) dashboard.findViewById(R.id.dots_container)).getChildCount());
        int first = pager.getCurrentItem();
        // Waits up to 100 × 50 ms = 5 s for the pager to move by itself; it must go exactly one
        // slide on, wrapping from 4 to 0.
        for (int i = 0; i < 100 && pager.getCurrentItem() == first; i++) {
            idle(50);
        }
        assertEquals((first + 1) % 5, pager.getCurrentItem());

        // Slides of the catalogue: one movie, one package, two movies, one movie, two packages.
        String[] actions = {"Details", "Package", "List", "Details", "Index"};
        for (int i = 0; i < actions.length; i++) {
            // Jumping without animation, plus a short idle, leaves the slide's fragment view ready
            // to read.
            pager.setCurrentItem(i, false);
            idle(100);
            // Child 0 of a slide is tapped, and child 1 is the image, which must be loaded on the
            // first slide.
            ViewGroup slide = (ViewGroup) ((Fragment) slides.getFragmentOnPosition(i)).getView();
            if (i == 0) {
                assertNotNull(((ImageView) slide.getChildAt(1)).getDrawable());
            }
            slide.getChildAt(0).performClick();
            // Only the last slide, with two packages, opens PackagesActivity; the rest open
            // MoviesActivity with the action their contents call for.
            assertOpens(i == 4 ? PackagesActivity.class : MoviesActivity.class, actions[i]);
        }
    }

    @Test
    public void tilesAndCellsOpenTheirLists() throws Exception {
        IndexActivity dashboard = dashboard();
        // The tile that takes the click is the parent of its image.
        click((View) dashboard.findViewById(R.id.img_top10).getParent());
        assertOpens(MoviesActivity.class, "List");
        click((View) dashboard.findViewById(R.id.img_latest).getParent());
        // Top 10 has no arguments checked, while Latest must carry 6 and "latest" as _argument-1
        // and _argument-2.
        assertOpens(MoviesActivity.class, "List", 6, "latest");

        ListView list = dashboard.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();
        View[] cells = new View[8];
        // Row 0 is the header, and every later row holds a left and a right cell, so row r fills
        // cells 2r-2 and 2r-1: row 1 gives 0 and 1, row 4 gives 6 and 7.
        for (int row = 1; row < rows.getCount(); row++) {
            // getView with no view to recycle builds a fresh row, so the click goes through the
            // adapter's own listeners.
            View item = rows.getView(row, null, list);
            cells[row * 2 - 2] = item.findViewById(R.id.left);
            cells[row * 2 - 1] = item.findViewById(R.id.right);
        }
        click(cells[0]);
        assertOpens(MoviesActivity.class, "List", 4, "popular");
        click(cells[1]);
        assertOpens(MoviesActivity.class, "List", 4, "upcoming");
        click(cells[3]);
        assertOpens(MoviesActivity.class, "Genres");
        click(cells[4]);
        assertOpens(MoviesActivity.class, "List", 4, "library");
        click(cells[5]);
        assertOpens(MoviesActivity.class, "List", 4, "101");
        // The eighth cell is still laid out but INVISIBLE.
        assertEquals(View.INVISIBLE, cells[7].getVisibility());

        // Favorites: login first, and after it the list.
        click(cells[2]);
        assertOpens(AccountActivity.class, "Index");
        // While logged out, favorites opens only the login screen and nothing more starts.
        assertNull(started(300));
        StartRun.login();
        // Resuming the dashboard after signing in is what opens the favorites list that was
        // waiting.
        resume(dashboard);
        assertOpens(MoviesActivity.class, "List", 5, "favorites");
    }

    @Test
    public void sideMenuOpensItsScreens() throws Exception {
        IndexActivity dashboard = dashboard();
        View menu = dashboard.findViewById(R.id.menu_container);
        click(dashboard.findViewById(R.id.btn_menu));
        assertTrue(menu.isShown());
        // Tapping the overlay closes the menu, and back closes it again without finishing the
        // dashboard.
        click(dashboard.findViewById(R.id.menu_overlay));
        assertFalse(menu.isShown());
        click(dashboard.findViewById(R.id.btn_menu));
        dashboard.onBackPressed();
        idle(400);
        assertFalse(menu.isShown() || dashboard.isFinishing());
        // The login item closes the menu at once, and the menu opens again after it.
        click(dashboard.findViewById(R.id.btn_menu));
        click(dashboard.findViewById(R.id.menu_login));
        assertOpens(AccountActivity.class, "Index");
        assertFalse(menu.isShown());

        // Search: suggestions from 3 letters on, then the results.
        click(dashboard.findViewById(R.id.btn_menu));
        assertTrue(menu.isShown());
        click(dashboard.findViewById(R.id.menu_search));
        EditText search = dashboard.findViewById(R.id.edit_search);
        ListView submenu = dashboard.findViewById(R.id.submenu_list);
        // Two letters give no suggestions; three give more than one once the search request
        // returns.
        search.setText("th");
        idle(400);
        assertEquals(0, count(submenu));
        search.setText("the");
        idle(1000);
        assertTrue(count(submenu) > 1);
        // A suggestion opens its movie with no further request, so offline as well.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // The network is off only for the suggestion tap, which shows that the tap needs no
        // request.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(submenu.getAdapter().getView(0, null, submenu));
        shadowOf(manager).setActiveNetworkInfo(network);
        assertOpens(MoviesActivity.class, "Details");
        // The search key opens the full results: List with 1 and the typed text as arguments.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertOpens(MoviesActivity.class, "List", 1, "the");

        // Genres and categories from the home's cache.
        int[] submenus = {R.id.menu_genres, R.id.menu_categories};
        for (int i = 0; i < submenus.length; i++) {
            click(dashboard.findViewById(submenus[i]));
            idle(1000);
            ListAdapter items = submenu.getAdapter();
            // Genres lists every cached genre, and categories shows the server's two.
            assertEquals(i == 0 ? Cache.getGenres(app()).size() : 2, items.getCount());
            click(items.getView(0, null, submenu));
            assertOpens(MoviesActivity.class, "List", i == 0 ? 3 : 4, i == 0 ? "1" : "101");
        }

        // Logged out: the login screen; subscriptions need none.
        for (int item : new int[]{R.id.menu_profile, R.id.menu_favorites, R.id.menu_coupons, R.id.menu_login}) {
            click(dashboard.findViewById(item));
            assertOpens(AccountActivity.class, "Index");
        }
        click(dashboard.findViewById(R.id.menu_subscriptions));
        assertEquals(SubscriptionsActivity.class.getName(), started(5000).getComponent().getClassName());

        StartRun.login();
        resume(dashboard);
        // After signing in, the same items reach their own screens, and the login item is hidden.
        click(dashboard.findViewById(R.id.menu_profile));
        assertOpens(AccountActivity.class, "Profile");
        click(dashboard.findViewById(R.id.menu_favorites));
        assertOpens(MoviesActivity.class, "List", 5);
        click(dashboard.findViewById(R.id.menu_coupons));
        assertOpens(CouponsActivity.class, "Index");
        assertFalse(dashboard.findViewById(R.id.menu_login).isShown());
        // Logging out shows a toast, finishes the dashboard and starts a fresh one, which is
        // opened here so the rest of the test runs on it.
        click(dashboard.findViewById(R.id.menu_logout));
        assertFalse(User.isLoggedIn(app()));
        assertEquals(app().getString(R.string.succes_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.isFinishing());
        dashboard = (IndexActivity) StartRun.open(started(1000));
        assertTrue(dashboard.isDashboard());

        // On another screen: the back button closes the menu, and the logo goes home.
        click((View) dashboard.findViewById(R.id.img_top10).getParent());
        // Unlike assertOpens, this opens the list screen for real so its own menu, back button and
        // logo can be tested.
        AppActivity list = (AppActivity) StartRun.open(started(5000));
        click(list.findViewById(R.id.btn_menu));
        assertTrue(list.findViewById(R.id.menu_container).isShown());
        // With the menu open, back only closes the menu; the header image then finishes the
        // screen.
        click(list.findViewById(R.id.btn_back));
        assertFalse(list.findViewById(R.id.menu_container).isShown() || list.isFinishing());
        click(list.findViewById(R.id.header_image));
        assertTrue(list.isFinishing());
        // Resumes the dashboard as returning to it would, before the screens are finished.
        resume(dashboard);
    }
}
