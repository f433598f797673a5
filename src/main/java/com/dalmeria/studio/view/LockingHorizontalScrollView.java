/*
 * Keeps the index of the current page in mPosition and scrolls to that page's left edge.
 * onMeasure() sizes the pages, onLayout() restores the scroll after a size change, and
 * onTouchEvent() turns the end of a drag into a setPosition() call. setPosition() is the one place
 * mPosition changes and the listener is told.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that pages through the children of its only child, one page at a time.
 * Each page is made as wide as this view. A swipe past a quarter of the width moves one page in
 * its direction, a shorter one springs back, and a fling does not run on. Every setPosition() tells
 * the OnChangeListener the page (0-based) and the move from the previous page.
 */
public class LockingHorizontalScrollView extends HorizontalScrollView {

    public interface OnChangeListener {
        void onChange(LockingHorizontalScrollView view, Integer page, Integer move);
    }

    private OnChangeListener mOnChangeListener;
    private int mPosition = 0;

    public LockingHorizontalScrollView(Context context) {
        super(context);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    public void setPosition(int page) {
        setPosition(page, false);
    }

    public void setPosition(int page, boolean smooth) {
        ViewGroup pages = (ViewGroup) getChildAt(0);
        if (pages == null || pages.getChildCount() == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pages.getChildCount() - 1));
        // The page is clamped before the move is taken: with 5 pages and the view at page 2,
        // asking for page 7 gives page 4 and move 2. A snap back to the same page still calls the
        // listener, with move 0.
        int move = page - mPosition;
        mPosition = page;

        // Before the first layout the pages have no place yet: onLayout() scrolls there then, and
        // again whenever the size changes.
        int x = pages.getChildAt(page).getLeft();
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
        if (mOnChangeListener != null) {
            mOnChangeListener.onChange(this, page, move);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup pages = (ViewGroup) getChildAt(0);
        int width = getMeasuredWidth();
        if (pages == null || width == 0) {
            return;
        }
        boolean resized = false;
        for (int i = 0; i < pages.getChildCount(); i++) {
            ViewGroup.LayoutParams params = pages.getChildAt(i).getLayoutParams();
            // Each page's layout width is set to this view's measured width, and a second measure
            // runs only when one changed, so the row becomes page count times this width.
            if (params.width != width) {
                params.width = width;
                resized = true;
            }
        }
        if (resized) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ViewGroup pages = (ViewGroup) getChildAt(0);
        // A size change moves every page's left edge, so the scroll is set again to the current
        // page.
        if (changed && pages != null && mPosition < pages.getChildCount()) {
            scrollTo(pages.getChildAt(mPosition).getLeft(), 0);
        }
    }

    /**
     * Left empty so a released drag does not keep scrolling; only the snap in onTouchEvent() moves
     * the view afterwards.
     */
    @Override
    public void fling(int velocityX) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ViewGroup pages = (ViewGroup) getChildAt(0);
            if (pages != null && mPosition < pages.getChildCount()) {
                // offset is how far the scroll sits right of the current page's start. With width
                // 400, 130 goes to the next page, -90 snaps back and -110 goes to the previous
                // one; a page past either end is clamped by setPosition().
                int offset = getScrollX() - pages.getChildAt(mPosition).getLeft();
                int page = mPosition;
                if (offset > getWidth() / 4) {
                    page++;
                } else if (offset < -getWidth() / 4) {
                    page--;
                }
                setPosition(page, true);
            }
        }
        return handled;
    }
}
