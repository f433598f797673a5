/*
 * Drives the app end to end under Robolectric on a landscape tablet configuration, from launch
 * through the dashboard and a list screen to a movie's details. A stub API server is reset before
 * the test, so the catalogue the counts rely on is the stub's default one. Each screen change is
 * awaited with StartRun.next and followed by idle time before sizes, visibility and children are
 * read. Every started activity is finished afterwards so none carries into the next test in the
 * same JVM.
 */
package com.ixralor;

import static com.ixralor.StartRun.app;
import static com.ixralor.StartRun.idle;
import static com.ixralor.StartRun.launch;
import static com.ixralor.StartRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixralor.api.StubServer;
import com.ixralor.index.IndexActivity;
import com.ixralor.movies.MovieDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A tablet, held in landscape as the app locks it, from the launcher to a movie's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-xhdpi")
public class TabletTest {

    /**
     * Resetting before each test keeps server state left by other tests from changing the seven
     * cells or the recommended list.
     */
    @Before
    public void server() throws Exception {
        StubServer.reset(app());
    }

    /**
     * Activities started through StartRun would otherwise stay alive into the next test.
     */
    @After
    public void finish() {
        StartRun.finishAll();
    }

    @Test
    public void aTabletShowsItsDashboardAndMovieDetails() throws Exception {
        // Terms are accepted before the launch, and the next screen is expected to be the
        // dashboard itself.
        User.acceptTermsAndConditions(app());
        launch(new Intent(Intent.ACTION_MAIN));
        // The cast fails the test if anything other than IndexActivity follows the launch within
        // the wait limit.
        IndexActivity dashboard = (IndexActivity) next(10000);
        // Idling lets queued layout and loading work run, since widths and list children are read
        // right after.
        idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, dashboard.getRequestedOrientation());

        // The menu stays at the left, beside the slider, the tiles and the cells one a row.
        View menu = dashboard.findViewById(R.id.menu_container);
        assertTrue(menu.isShown());
        // The menu must take exactly the width of the z__global_menu_paravan view on this layout.
        assertEquals(dashboard.findViewById(R.id.z__global_menu_paravan).getWidth(), menu.getWidth());
        ViewGroup tiles = dashboard.findViewById(R.id.index__dashboard_header_container);
        // The click goes to the parent of the Top 10 image, which is the tile itself.
        View top10 = (View) tiles.findViewById(R.id.img_top10).getParent();
        ListView cells = dashboard.findViewById(R.id.list);
        // The tiles are found in the dashboard and the list has no header views, so the adapter's
        // 7 items are all cells, the first titled Popular.
        assertEquals(0, cells.getHeaderViewsCount());
        assertEquals(7, cells.getAdapter().getCount());
        assertEquals(app().getString(R.string.Popular),
                ((TextView) cells.getChildAt(0).findViewById(R.id.txt_singleTitle)).getText().toString());

        // The tile starts a list screen, taken as any AppActivity.
        top10.performClick();
        AppActivity list = (AppActivity) next(5000);
        idle(500);
        // Off the dashboard too the menu stays, with the screen beside it.
        assertEquals(list.findViewById(R.id.menu_container).getRight(), list.findViewById(R.id.content).getLeft());
        AbsListView grid = list.findViewById(R.id.list);
        // Tapping the first grid item must open the details screen.
        grid.getChildAt(0).performClick();
        MovieDetailsActivity details = (MovieDetailsActivity) next(5000);
        // The longer idle leaves time for the images and the recommended list to load.
        idle(3000);

        // The movie's image on the left half, its info at the right, the recommended at the bottom.
        View left = details.findViewById(R.id.left_part);
        View main = details.findViewById(R.id.movies_details_main_container);
        // The left part must be within 2 pixels of half the main container's width.
        assertEquals(main.getWidth() / 2, left.getWidth(), 2);
        assertNotNull(((ImageView) details.findViewById(R.id.img_landscape)).getDrawable());
        assertTrue(details.findViewById(R.id.background_image).isShown());
        assertTrue(details.findViewById(R.id.vertical_line).isShown());
        assertTrue(details.findViewById(R.id.movie_info).isShown());
        // At least one recommended item must have been added as a child view.
        assertTrue(((ViewGroup) details.findViewById(R.id.recommended_list)).getChildCount() > 0);
    }
}
