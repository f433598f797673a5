/*
 * A FrameLayout whose constructors only pass through, adding one no-op hook for subclasses to
 * override.
 */
package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that a DalmeriaActivity keeps in mFragmentLayouts; onReady() is called on it each
 * time the activity's action has run successfully, so a subclass can fill itself then.
 */
public class FragmentLayout extends FrameLayout {

    public FragmentLayout(Context context) {
        super(context);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty here, so a plain FragmentLayout ignores the call; an override should allow for being
     * called more than once.
     */
    public void onReady() {
    }
}
