/*
 * Holds the caption, description and click listener of one selectable subscription button, with
 * fixed white drawable ids for its active and inactive backgrounds. AbstractSubscriptionView reads
 * these when it builds and toggles its items.
 */
package com.ixralor.subscription;

import android.view.View;

import com.ixralor.R;

public class SubscriptionButton {

    private String caption;
    private String description;
    private View.OnClickListener onClickListener;
    private int activeStateBackground;
    private int inactiveStateBackground;

    public SubscriptionButton(String title, String description, View.OnClickListener listener) {
        this.caption = title;
        this.description = description;
        this.onClickListener = listener;
        // Every button gets the same pair of backgrounds, and only the constructor sets them.
        this.activeStateBackground = R.drawable.btn_white_active;
        this.inactiveStateBackground = R.drawable.btn_white_inactive;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return caption;
    }

    public int getActiveStateBackground() {
        return activeStateBackground;
    }

    public int getInactiveStateBackground() {
        return inactiveStateBackground;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
