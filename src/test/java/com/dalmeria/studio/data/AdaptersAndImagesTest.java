/*
 * Checks RecordSetAdapter on a Spinner, a ListView and a HorizontalListView, ViewPagerAdapter with
 * Slide fragments, and image loading through ImageRecord and RemoteContent, all inside a
 * FrameworkCallsTest Screen. The adapter helper stores the clicked record's title plus its
 * position in picked and the row view in rows, and the tests read selections from those lists.
 * Asynchronous work is driven by idling the main looper or by polling with waitFor. Remote images
 * come from StubServer, at Config's base URL with /api/ replaced by the images path.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.FrameworkCallsTest.Screen;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.view.HorizontalListView;
import com.ixralor.R;
import com.ixralor.api.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RecordSetAdapter on a Spinner and a HorizontalListView, ViewPagerAdapter, and ImageRecord's loading. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersAndImagesTest {

    private final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    private final LinearLayout root = new LinearLayout(screen);
    private final List<String> picked = new ArrayList<>();

    /**
     * Takes the title of the Record given to setData, through getData.
     */
    public static class Slide extends DalmeriaFragment<DalmeriaActivity> {
        String title;
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return new View(getActivity()); }
        public void getData(Record record) { title = record.get("title"); }
    }

    /**
     * One Record per title, in argument order.
     */
    private static RecordSet titles(String... titles) {
        RecordSet set = new RecordSet();
        for (String title : titles) {
            set.add(new Record("title", title));
        }
        return set;
    }

    private final List<View> rows = new ArrayList<>();

    /**
     * Passing the list view attaches the adapter to it, as the getAdapter check in the empty-set
     * test confirms.
     */
    private RecordSetAdapter adapter(RecordSet records, View list) {
        return new RecordSetAdapter(screen, records, R.layout.movies__index_item, list) {
            public void onClick(Record item, Integer position, View view, View row) {
                picked.add(item.get("title") + position);
                rows.add(row);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spinnerSelectsFromTheCurrentRecords() {
        Spinner spinner = new Spinner(screen);
        root.addView(spinner);
        screen.setContentView(root);
        RecordSetAdapter adapter = adapter(titles("A", "B"), spinner);
        // The selection reaches onClick once the main looper runs, so picked ends with the title
        // and the position.
        spinner.setSelection(1);
        idle();
        assertEquals("B1", picked.get(picked.size() - 1));
        // set replaces the records, and the next selection reads from the new set, giving C0
        // rather than A0.
        adapter.set(titles("C", "D"));
        spinner.setSelection(0);
        idle();
        assertEquals("C0", picked.get(picked.size() - 1));
    }

    @Test
    public void anEmptyOrReplacedSetTakesRecordsAddedLater() {
        ListView list = new ListView(screen);
        root.addView(list);
        screen.setContentView(root);
        RecordSetAdapter adapter = adapter(new RecordSet(), list);
        assertSame(adapter, list.getAdapter());
        adapter.set(titles("C"));
        // add appends to the current set, so after set with C the count is 2 and D is at index 1.
        adapter.add(titles("D"));
        assertEquals(2, adapter.getCount());
        assertEquals("D", adapter.getItem(1).get("title"));
        adapter.clear();
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void aListIdThatIsNotInTheLayoutIsReportedNotThrown() {
        screen.setContentView(root);
        // R.id.list isn't in root, yet the constructor doesn't throw and the adapter still counts
        // its one record.
        assertEquals(1, new RecordSetAdapter(screen, titles("A"), R.layout.movies__index_item, R.id.list).getCount());
    }

    @Test
    public void horizontalListClicksGiveTheClickedRecordAndPosition() {
        HorizontalListView list = new HorizontalListView(screen);
        // -1 is MATCH_PARENT; the fixed 300 px height gives the list room to lay out its rows.
        root.addView(list, new LinearLayout.LayoutParams(-1, 300));
        screen.setContentView(root);
        adapter(titles("A", "B", "C"), list);
        idle();
        // Both clicks pass child 0 as the view; the record and position follow the position
        // argument, so the second click gives C2.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(0), 2, 2);
        assertEquals("[A0, C2]", picked.toString());
        // The row passed to onClick is the view given to performItemClick.
        assertSame(list.getChildAt(0), rows.get(0));
    }

    @Test
    public void pagerMakesAFragmentPerRecordAndSlides() throws Exception {
        ViewPager pager = new ViewPager(screen);
        pager.setId(4711);
        screen.setContentView(pager);
        final List<Integer> pages = new ArrayList<>();
        // getFragment builds one Slide for each position from that record; onPageChanged collects
        // the positions the pager moves to.
        ViewPagerAdapter adapter = new ViewPagerAdapter(screen, 4711, titles("A", "B", "C"), 3) {
            public DalmeriaFragment<DalmeriaActivity> getFragment(RecordSet data, int position, ViewPager p) {
                return new Slide().setData(data.get(position));
            }
            public void onPageChanged(int position) { pages.add(position); }
        };
        idle();
        // getFragmentOnPosition returns the fragment made for that page, whose getData has already
        // run.
        assertEquals("A", ((Slide) adapter.getFragmentOnPosition(0)).title);
        pager.setCurrentItem(1);
        idle();
        assertEquals("B", ((Slide) adapter.getFragmentOnPosition(1)).title);
        // The slide show moves the pager by itself; the loop waits for two page changes, 1 from
        // setCurrentItem and then 2.
        adapter.slideShow(1);
        for (int i = 0; i < 100 && pages.size() < 2; i++) {
            Thread.sleep(50);
            idle();
        }
        adapter.stopSlideShow();
        assertEquals(2, adapter.getCurrentPosition());
        assertEquals("[1, 2]", pages.toString());
    }

    @Test
    public void aPagerBuiltWithItsLayoutShowsItsPages() {
        ViewPager pager = new ViewPager(screen);
        pager.setId(4712);
        screen.setContentView(pager);
        // This constructor also takes the ViewPager itself.
        ViewPagerAdapter adapter = new ViewPagerAdapter(screen, 4712, titles("A", "B"), 2, pager) {
            public DalmeriaFragment<DalmeriaActivity> getFragment(RecordSet data, int position, ViewPager p) {
                return new Slide().setData(data.get(position));
            }
        };
        idle();
        assertEquals("B", ((Slide) adapter.getFragmentOnPosition(1)).title);
    }

    @Test
    public void aLocalImageWithoutSizeShowsAndABrokenOneReportsAnError() throws Exception {
        // Makes Robolectric's BitmapFactory reject bytes that aren't an image, so the text file
        // leads to an error.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageView view = new ImageView(screen);
        root.addView(view);
        ImageView broken = new ImageView(screen);
        root.addView(broken);
        screen.setContentView(root);
        final List<String> done = new ArrayList<>();
        TaskListener<Drawable> listener = new TaskListener<Drawable>() {
            public void onSuccess(Drawable result) { done.add("shown"); }
            public void onError(int code) { done.add("error"); }
        };
        // Null width and height; the file path is resolved against the working directory.
        ImageRecord image = new ImageRecord(new File("stubs/server/images/placeholder.png").getAbsolutePath(), null, null, false, null);
        image.setOnLoadingCompleteListener(listener);
        image.showImage(view);
        File text = new File(screen.getFilesDir(), "not-an-image.png");
        Files.write(text.toPath(), "text".getBytes());
        // A text file under a .png name: decoding fails, onError fires and the view is left
        // without a drawable.
        ImageRecord bad = new ImageRecord(text.getAbsolutePath(), 40, 30, false, ImageRecord.MODE_MATCH);
        bad.setOnLoadingCompleteListener(listener);
        bad.showImage(broken);
        waitFor(() -> done.size() >= 2);
        // Sorted because the two loads can finish in either order.
        assertEquals("[error, shown]", done.stream().sorted().collect(Collectors.toList()).toString());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertNull(broken.getDrawable());
    }

    @Test
    public void imageLoadsThroughTheResizeServiceIntoBothCaches() throws Exception {
        Context context = screen;
        StubServer.reset(context);
        String url = Config.getString(R.string._base_url, context).replace("/api/", "/images/placeholder.png");
        ImageView view = new ImageView(screen);
        root.addView(view);
        screen.setContentView(root);
        final List<Drawable> loaded = new ArrayList<>();
        ImageRecord image = new ImageRecord(url, 40, 30, false, ImageRecord.MODE_MATCH);
        image.setOnLoadingCompleteListener(new TaskListener<Drawable>() {
            public void onSuccess(Drawable result) { loaded.add(result); }
            public void onError(int code) {}
        });
        // showImage returns true and sets the view's width to the requested 40 at once, before the
        // image has loaded.
        assertTrue(image.showImage(view));
        assertEquals(40, view.getLayoutParams().width);
        waitFor(() -> !loaded.isEmpty());
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        // A freshly loaded image is shown with an animation.
        assertNotNull(view.getAnimation());

        // Memory: the same image and size shows at once; disk: a load answers without the network.
        ImageView again = new ImageView(screen);
        root.addView(again);
        // The same URL and size are served from memory at once, so the drawable is already set and
        // no animation runs.
        new ImageRecord(url, 40, 30, false, ImageRecord.MODE_MATCH).showImage(again);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
        assertNull(again.getAnimation());
        // picked holds disk right after this call returns, so the listener ran before getDrawable
        // returned.
        new ImageRecord(url, 40, 30, false, ImageRecord.MODE_MATCH).getDrawable(context, new TaskListener<BitmapDrawable>() {
            public void onSuccess(BitmapDrawable result) { picked.add("disk"); }
            public void onError(int code) {}
        });
        assertEquals("[disk]", picked.toString());
        // An empty URL is refused and showImage returns false.
        assertFalse(new ImageRecord("", 40, 30, false, null).showImage(again));
    }

    @Test
    public void anImageUrlWithSpacesAroundShowsAndIsCachedUnderOneForm() throws Exception {
        StubServer.reset(screen);
        // The spaces around the URL are trimmed, so both loads share one cache entry.
        String url = " " + Config.getString(R.string._base_url, screen).replace("/api/", "/images/placeholder.png") + " ";
        ImageView view = new ImageView(screen);
        RemoteContent.readImage(screen, view, url);
        // Remembers the drawable shown before loading, so the wait ends when the loaded image
        // replaces it.
        Drawable first = view.getDrawable();
        waitFor(() -> view.getDrawable() != first);
        assertTrue(view.getDrawable() != first);
        ImageView again = new ImageView(screen);
        RemoteContent.readImage(screen, again, url);
        // The second view gets the very same drawable object from the cache.
        assertTrue(again.getDrawable() == view.getDrawable());
    }
}
