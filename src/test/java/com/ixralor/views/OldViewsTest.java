/*
 * Builds each older view inside one Robolectric AppActivity and checks what it shows.
 * DalmeriaGalery fills a ViewPager, found by its id, with one image page per record; it can remake
 * a page from that page's arguments alone, and with an extra argument it runs a slide show that
 * must stop with the activity. RotatingImages loads URLs from the stub server and swaps them on a
 * timer. FancyLabelView reads its text, size and colour from layout attributes, and has defaults
 * when they are missing.
 */
package com.ixralor.views;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.api.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older views kept in the tree: DalmeriaGalery, RotatingImages and FancyLabelView. */
@RunWith(RobolectricTestRunner.class)
public class OldViewsTest {

    /**
     * JUnit makes a new test instance per method, so every test gets a freshly set-up activity.
     */
    private final AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

    @Test
    public void galeryShowsTheImageOfEachRecord() {
        ViewPager pager = new ViewPager(activity);
        // The galery receives the id 4712, not the pager, so the pager is placed in the content
        // view under that id before the galery is made.
        pager.setId(4712);
        activity.setContentView(pager);
        new DalmeriaGalery(4712, new RecordSet(new Record("image", android.R.drawable.star_on),
                new Record("image", android.R.drawable.star_off)), activity);
        // Idling runs the pending main-looper work before the pager's first child is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView first = (ImageView) pager.getChildAt(0);
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(android.R.drawable.star_on, shadowOf(first.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGaleryPageMadeAgainByTheFrameworkShowsItsOwnImage() {
        ViewPager pager = new ViewPager(activity);
        pager.setId(4712);
        activity.setContentView(pager);
        DalmeriaGalery galery = new DalmeriaGalery(4712, new RecordSet(new Record("image", android.R.drawable.star_on),
                new Record("image", android.R.drawable.star_off)), activity);
        // As after a rotation: the class is made again with its arguments alone.
        Fragment again = Fragment.instantiate(activity, DalmeriaGalery.GaleryItem.class.getName(), galery.getItem(1).getArguments());
        FrameLayout frame = new FrameLayout(activity);
        // A separate frame, 4713, hosts the remade page. commitNow attaches it at once, so getView
        // is ready for the check.
        frame.setId(4713);
        activity.setContentView(frame);
        activity.getSupportFragmentManager().beginTransaction().add(4713, again).commitNow();
        assertEquals(android.R.drawable.star_off, shadowOf(((ImageView) again.getView()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theGalerySlideShowEndsWithItsActivity() throws Exception {
        ViewPager pager = new ViewPager(activity);
        pager.setId(4712);
        activity.setContentView(pager);
        new DalmeriaGalery(4712, new RecordSet(new Record("image", android.R.drawable.star_on),
                new Record("image", android.R.drawable.star_off), new Record("image", android.R.drawable.star_on)), activity, 1);
        waitFor(() -> pager.getCurrentItem() != 0);
        assertEquals(1, pager.getCurrentItem());
        // After finish, 1.5 s of waiting and a run of the pending main-looper tasks must leave the
        // pager on page 1, so the slide show must not go on past its activity.
        activity.finish();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void rotatingImagesShowOneAfterTheOther() throws Exception {
        StubServer.reset(activity);
        // The image URL is the configured base URL with "/api/" swapped for the placeholder path,
        // so the stub server can serve it.
        String image = Config.getString(R.string._base_url, activity).replace("/api/", "/images/placeholder.png");
        RotatingImages images = new RotatingImages(activity);
        activity.setContentView(images);
        images.set(new String[] { image, image + "?second" }, false);
        // Child 1 is expected to show the current image, and its content description records which
        // URL that is.
        ImageView shown = (ImageView) images.getChildAt(1);
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(image, shown.getContentDescription());
        // Advancing the main-looper clock by 6.1 s must move the view on to the second URL; child
        // 0 still holds a drawable afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        assertEquals(image + "?second", shown.getContentDescription());
        assertNotNull(((ImageView) images.getChildAt(0)).getDrawable());
    }

    @Test
    public void fancyLabelTakesItsTextSizeAndColourFromTheLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.labelSize, "18sp")
                .addAttribute(R.attr.labelText, "New").addAttribute(R.attr.labelTextColor, "#ff00aa00").build();
        FancyLabelView label = new FancyLabelView(activity, attrs);
        TextView text = label.findViewById(R.id.text);
        assertEquals("New", text.getText().toString());
        // 18sp is expected as 18 × scaledDensity pixels, and "#ff00aa00" as the ARGB int
        // 0xff00aa00.
        assertEquals(18 * activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(0xff00aa00, text.getCurrentTextColor());
        label.setText("Hot");
        assertEquals("Hot", text.getText().toString());
    }

    @Test
    public void fancyLabelWithoutATwoDigitSizeStillShowsItsText() {
        // Without attributes the label still gets a positive default size. A single-digit "9sp" is
        // applied as given, and a set that has no labelSize gives the same size as no attributes
        // at all.
        TextView made = (TextView) new FancyLabelView(activity).findViewById(R.id.text);
        assertTrue(made.getTextSize() > 0);
        AttributeSet nine = Robolectric.buildAttributeSet().addAttribute(R.attr.labelSize, "9sp").build();
        TextView small = (TextView) new FancyLabelView(activity, nine).findViewById(R.id.text);
        assertEquals(9 * activity.getResources().getDisplayMetrics().scaledDensity, small.getTextSize(), 0.01);
        AttributeSet none = Robolectric.buildAttributeSet().addAttribute(R.attr.labelText, "New").build();
        assertEquals(made.getTextSize(), ((TextView) new FancyLabelView(activity, none).findViewById(R.id.text)).getTextSize(), 0.01);
    }
}
