/*
 * Wraps a SpannableStringBuilder so that each appended piece can carry its own spans, and returns
 * the builder itself as the finished text.
 */
package com.dalmeria.studio;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds styled text piece by piece: each appended piece gets its own spans.
 */
public class SpannableBuilder {

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

    public SpannableBuilder() {
    }

    public SpannableBuilder(CharSequence text) {
        mBuilder.append(text);
    }

    /**
     * Appends the text and applies each span to exactly that text.
     */
    public SpannableBuilder append(CharSequence text, Object... spans) {
        int start = mBuilder.length();
        mBuilder.append(text);
        for (Object span : spans) {
            // start is taken before the append, so each span covers only the new piece:
            // append("a") followed by append("bc", bold) bolds characters 1 to 3.
            // EXCLUSIVE_EXCLUSIVE keeps later appends from growing the span.
            mBuilder.setSpan(span, start, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public Spannable toSpannable() {
        // This is the same object, not a copy, so later appends also change text that was returned
        // earlier.
        return mBuilder;
    }
}
