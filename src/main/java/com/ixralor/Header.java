/*
 * Hides an activity's header view; the layout must contain R.id.header, since the lookup result is
 * not null-checked.
 */
package com.ixralor;

import android.app.Activity;
import android.view.View;

public class Header {

    public static void hideHeader(Activity activity) {
        activity.findViewById(R.id.header).setVisibility(View.GONE);
    }

}
