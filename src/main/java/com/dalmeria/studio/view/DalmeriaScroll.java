/*
 * Puts a ScrollView's own touch handling behind one flag, which callers may change at any time.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be turned off; while it is off, touches go to the children.
 */
public class DalmeriaScroll extends ScrollView {
    private boolean mScrollingEnabled = true;

    public DalmeriaScroll(Context context) {
        super(context);
    }

    public DalmeriaScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DalmeriaScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag off, the && skips super entirely, so the ScrollView neither intercepts a
        // gesture from a child nor tracks a drag of its own.
        return mScrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollingEnabled && super.onTouchEvent(ev);
    }
}
