/*
 * Builds a small screen of two tabs and a LockingHorizontalScrollView of three pages, then checks
 * that a StandardTabNavigator keeps the tab selection and the scroll position in step. It also
 * checks that letting go of a drag settles at most one page away. setUp lays the scroller out at
 * 300 by 100 before the navigator is made, so page widths are already known when it binds.
 */
package com.dalmeria.studio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {
    private LockingHorizontalScrollView mScroller;
    private TextView mTab0, mTab1;
    private final ArrayList<Integer> mActive = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setId(View.generateViewId());
        mTab0 = new TextView(activity);
        mTab1 = new TextView(activity);
        tabs.addView(mTab0);
        tabs.addView(new View(activity)); // a separator
        tabs.addView(mTab1);
        mScroller = new LockingHorizontalScrollView(activity);
        mScroller.setId(View.generateViewId());
        LinearLayout pages = new LinearLayout(activity);
        // Each page asks for only 10 px, yet the test expects 300 each, so the pages must be
        // stretched to the scroller's own width.
        for (int i = 0; i < 3; i++) {
            pages.addView(new View(activity), new LinearLayout.LayoutParams(10, 100));
        }
        mScroller.addView(pages);
        root.addView(tabs);
        root.addView(mScroller, new LinearLayout.LayoutParams(300, 100));
        activity.setContentView(root);
        // Measured and laid out by hand so the scroller has real sizes before the navigator is
        // attached.
        mScroller.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        mScroller.layout(0, 0, 300, 100);

        // The navigator is made only for its effect on the views, given the ids of the scroller
        // and the tab strip; the override records each position reported as active.
        new StandardTabNavigator(activity, null, mScroller.getId(), tabs.getId()) {
            @Override
            public void onActive(View tab, Integer position) {
                super.onActive(tab, position);
                mActive.add(position);
            }
        };
    }

    @Test
    public void tabsFollowThePages() {
        assertTrue(mTab0.isSelected());
        assertEquals(300, mScroller.getChildAt(0).getWidth() / 3);

        // setPosition(1) scrolls to 1 × 300 = 300 and selects tab position 1, which is mTab1 even
        // though the separator sits between the two tabs.
        mScroller.setPosition(1);
        assertEquals(300, mScroller.getScrollX());
        assertTrue(mTab1.isSelected());
        assertFalse(mTab0.isSelected());

        mTab0.performClick();
        assertTrue(mTab0.isSelected());
        assertEquals(Integer.valueOf(0), mActive.get(mActive.size() - 1));
    }

    @Test
    public void aSwipeMovesOnePageAtMostAndAShortOneSpringsBack() {
        final ArrayList<Integer> moves = new ArrayList<Integer>();
        mScroller.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            @Override
            public void onChange(LockingHorizontalScrollView view, Integer page, Integer move) {
                moves.add(page);
                moves.add(move);
            }
        });
        // From page 0, 550 is past page 1 yet settles on page 1 with move 1; from 300, a drag to
        // 320 springs back (page 1, move 0); from 300, a drag back to 200 ends on page 0 (move
        // -1).
        mScroller.scrollTo(550, 0);
        release();
        mScroller.scrollTo(320, 0);
        release();
        mScroller.scrollTo(200, 0);
        release();

        assertEquals("[1, 1, 1, 0, 0, -1]", moves.toString());
    }

    private void release() {
        // A bare ACTION_UP is enough to make the scroller settle and report the change.
        mScroller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
