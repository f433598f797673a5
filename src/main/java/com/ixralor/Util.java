/*
 * Holds small static UI helpers: one builds a label with coloured text, and one reads a configured
 * tablet-landscape flag.
 */
package com.ixralor;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.SpannableBuilder;

public abstract class Util {

    /**
     * Returns null for empty text. Otherwise it returns the resource string followed by ": ", with
     * text appended in the title colour; for example a label "Phone" and the text "123" give
     * "Phone: 123".
     */
    public static Spannable addLabel(Context context, int resName, String text) {
        if (text.length() == 0) return null;

        SpannableBuilder spannable = new SpannableBuilder(context.getString(resName) + ": ");
        spannable.append(text, new ForegroundColorSpan(context.getResources().getColor(R.color.txt_title)));
        return spannable.toSpannable();
    }

    public static boolean isTabletLandscape(Context context) {
        return Config.getBool(R.string._is_tablet_landscape, context);
    }
}
