/*
 * TextView that draws its text in the bold Futura font loaded from the app's assets. The Typeface
 * is created once, on first need, and kept in a static field shared by every instance and by
 * getTypefaceCustom. Later views and callers then reuse it instead of reading the asset again.
 */
package com.ixralor.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FuturaBold extends TextView
{
    private static Typeface mFont;

    public FuturaBold(Context context)
    {
        super(context);

        if (!isInEditMode())
            init();
    }

    public FuturaBold(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public FuturaBold(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (!isInEditMode())
            init();
    }

    protected void init()
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(getContext().getAssets(), "futurabol-webfont.ttf");

        setTypeface(mFont);
    }

    public static Typeface getTypefaceCustom(Context context)
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(context.getAssets(), "futurabol-webfont.ttf");

        return mFont;
    }
}
