/*
 * Checks two index widgets under Robolectric: a timed SliderRotation that moves a horizontal
 * slider to a given page, and Vignette, which picks a badge drawable by name. Each test builds its
 * views on a fresh activity. Results are read through the slider's change listener or the resource
 * id that a drawable was created from.
 */
package com.ixralor.index;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.ixralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The older index pieces: SliderRotation and Vignette. */
@RunWith(RobolectricTestRunner.class)
public class OldSliderTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own set-up activity and
     * no views carry over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void sliderMovesToItsPageAfterTheInterval() throws Exception {
        LockingHorizontalScrollView slider = new LockingHorizontalScrollView(activity);
        LinearLayout pages = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(activity), new LinearLayout.LayoutParams(100, 100));
        }
        slider.addView(pages);
        activity.setContentView(slider);
        final List<Integer> moves = new ArrayList<>();
        slider.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            public void onChange(LockingHorizontalScrollView v, Integer page, Integer move) { moves.add(page); }
        });
        // The rotation is told to go to page 2 of the three 100-pixel pages added above, so the
        // listener should record 2 and no other page.
        new SliderRotation(slider, 2).execute();
        // The rotation moves on its own schedule. The loop therefore sleeps real time and drains
        // the main looper, up to 600 rounds (about six seconds), until the listener has recorded a
        // page.
        for (int i = 0; i < 600 && moves.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[2]", moves.toString());
    }

    @Test
    public void vignetteShowsTheBadgeOfItsName() {
        ImageView badge = new ImageView(activity);
        Vignette.showVignette("hit", badge, false);
        assertEquals(R.drawable.vignette_hit, shadowOf(badge.getDrawable()).getCreatedFromResId());
        // An unrecognised name must leave the view with no drawable at all, not a default badge.
        ImageView none = new ImageView(activity);
        Vignette.showVignette("unknown", none, false);
        assertNull(none.getDrawable());
    }
}
