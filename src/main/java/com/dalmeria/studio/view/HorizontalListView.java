/*
 * Keeps the visible adapter items as children laid side by side, tracked by the adapter position
 * of the first child and that child's left edge. Drags, flings and relayouts all go through
 * scrollItems(), which clamps the move at both ends, shifts the children, recycles those pushed
 * off-screen and calls fill() to add items at either end through addItem(). A full layout drops
 * every child and rebuilds from the saved position and edge.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list that lays its adapter's items out side by side and scrolls them horizontally, by drag and
 * fling, as wide as each item measures and as high as the list. Only the visible items have
 * views; the others are handed back to the adapter as convert views. A tap on an item calls the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Adapter position shown by child 0; child i shows mFirstPosition + i, which the tap handler
     * relies on.
     */
    private int mFirstPosition = 0;
    /**
     * Left edge of child 0, saved after each scroll so the next layout puts the items back where
     * they were.
     */
    private int mFirstLeft = 0;
    /**
     * Views taken out of layout, handed back one at a time as convert views without regard to item
     * type.
     */
    private final LinkedList<View> mRecycled = new LinkedList<View>();
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Scroller x already applied by mFling, so each frame scrolls only by the difference.
     */
    private int mFlingX;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data starts again from the first item at the left edge, while onChanged
            // keeps the current position.
            mFirstPosition = 0;
            mFirstLeft = 0;
            requestLayout();
        }
    };

    private final Runnable mFling = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollItems(mScroller.getCurrX() - mFlingX);
                mFlingX = mScroller.getCurrX();
                post(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The detector gives previous minus current position, so a drag to the left is
                // positive and moves the items left.
                scrollItems((int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                mFlingX = 0;
                // Velocity is negated so that a leftward fling makes x grow and scrolls the items
                // left like a drag; the unbounded limits leave the stop at either end to
                // scrollItems().
                mScroller.fling(0, 0, (int) -vx, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                post(mFling);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mObserver.onInvalidated();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // The item goes to the left edge on the next layout, where onLayout caps an index past the
        // end at the last item.
        mFirstPosition = position;
        mFirstLeft = 0;
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The children get the event first, and the detector sees every event whatever they
        // return.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        while (getChildCount() > 0) {
            mRecycled.add(getChildAt(0));
            removeViewInLayout(getChildAt(0));
        }
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        mFirstPosition = Math.min(mFirstPosition, mAdapter.getCount() - 1);
        addItem(mFirstPosition, 0, mFirstLeft);
        fill();
        scrollItems(0);
        invalidate();
    }

    /**
     * Moves the items dx pixels to the left (right when negative), no further than the first item
     * at the left edge or the last at the right edge, and fills and empties both ends.
     */
    private void scrollItems(int dx) {
        if (getChildCount() == 0) {
            return;
        }
        View first = getChildAt(0);
        View last = getChildAt(getChildCount() - 1);
        // The end clamps apply only when the last or first adapter item is already a child.
        // Example: width 400, last item's right edge at 420 and dx 50 gives min(50, max(0, 20)) =
        // 20, so the last item stops flush with the right edge.
        if (mFirstPosition + getChildCount() == mAdapter.getCount()) {
            dx = Math.min(dx, Math.max(0, last.getRight() - getWidth()));
        }
        if (mFirstPosition == 0) {
            dx = Math.max(dx, Math.min(0, first.getLeft()));
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(-dx);
        }
        // Children wholly past the left edge are recycled and the first position advances with
        // them; one child is always kept so fill() has an anchor.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            mRecycled.add(getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            mRecycled.add(getChildAt(getChildCount() - 1));
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        fill();
        mFirstLeft = getChildAt(0).getLeft();
        invalidate();
    }

    private void fill() {
        View last = getChildAt(getChildCount() - 1);
        // fill() needs at least one child. Items are appended until the width is covered or the
        // adapter runs out, then prepended while a gap remains at the left.
        while (last.getRight() < getWidth() && mFirstPosition + getChildCount() < mAdapter.getCount()) {
            last = addItem(mFirstPosition + getChildCount(), getChildCount(), last.getRight());
        }
        View first = getChildAt(0);
        while (first.getLeft() > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            first = addItem(mFirstPosition, 0, first.getLeft());
            // The new item is laid out from the old first item's left edge, then shifted by its
            // own width: with that edge at 30 and a 100-wide item, it moves from 30..130 to
            // -70..30.
            first.offsetLeftAndRight(-first.getWidth());
        }
    }

    private View addItem(int position, int index, int left) {
        View child = mAdapter.getView(position, mRecycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Passing true keeps this from requesting another layout while layout or scrolling is
        // already running.
        addViewInLayout(child, index, params, true);
        // Only a positive layout width is taken exactly; MATCH_PARENT and WRAP_CONTENT are
        // negative, so both let the item measure its own width, while the height is the list's.
        child.measure(params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
        return child;
    }
}
