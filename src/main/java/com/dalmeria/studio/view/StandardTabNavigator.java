/*
 * Wires the two views together in the constructor and keeps only the tab list. The scroller's
 * listener, replaced here, drives select(), which calls onActive() or onInactive() on every tab;
 * subclasses override those two to change the look.
 */
package com.dalmeria.studio.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Ties the tabs (the children of tabsId) to the pages of the LockingHorizontalScrollView
 * scrollerId: a tap on tab i shows page i, and each page change calls onActive() for its tab and
 * onInactive() for the others. Plain View children of the tabs are separators and count as no
 * tab. The views are looked up in root, or in the activity when root is null.
 */
public class StandardTabNavigator {
    private final ArrayList<View> mTabs = new ArrayList<View>();

    public StandardTabNavigator(Activity activity, View root, int scrollerId, int tabsId) {
        final LockingHorizontalScrollView scroller = root != null
                ? root.findViewById(scrollerId) : activity.findViewById(scrollerId);
        ViewGroup tabs = root != null ? root.findViewById(tabsId)
                : activity.findViewById(tabsId);

        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // The check is on the exact class, so any subclass of View, such as a TextView, counts
            // as a tab.
            if (tab.getClass() == View.class) {
                continue;
            }
            // The index counts tabs only: for children tab, separator, tab, the second tab gets
            // position 1, matching page 1.
            final int position = mTabs.size();
            mTabs.add(tab);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scroller.setPosition(position, true);
                }
            });
        }

        scroller.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            @Override
            public void onChange(LockingHorizontalScrollView view, Integer page, Integer move) {
                select(page);
            }
        });
        // Marks the first tab before any page change has been reported.
        select(0);
    }

    private void select(int page) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (i == page) {
                onActive(mTabs.get(i), i);
            } else {
                onInactive(mTabs.get(i), i);
            }
        }
    }

    public void onActive(View tab, Integer position) {
        // Default look: the selected state, which a state-list drawable on the tab can show.
        tab.setSelected(true);
    }

    public void onInactive(View tab, Integer position) {
        tab.setSelected(false);
    }
}
