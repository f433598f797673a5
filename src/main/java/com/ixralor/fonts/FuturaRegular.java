/*
 * TextView in the regular Futura weight, loaded from the futuraboo asset. The Typeface is created
 * by whichever comes first: the first constructor call outside the layout editor or the first
 * getTypefaceCustom call. After that, all later views and callers reuse it from the static field.
 */
package com.ixralor.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FuturaRegular extends TextView
{
    private static Typeface mFont;

    public FuturaRegular(Context context)
    {
        super(context);

        if (!isInEditMode())
            init();
    }

    public FuturaRegular(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public FuturaRegular(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (!isInEditMode())
            init();
    }

    protected void init()
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(getContext().getAssets(), "futuraboo-webfont.ttf");
        setTypeface(mFont);
    }

    public static Typeface getTypefaceCustom(Context context)
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(context.getAssets(), "futuraboo-webfont.ttf");

        return mFont;
    }
}
