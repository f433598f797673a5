/*
 * TextView that renders text in the light Futura font from the assets, loading the Typeface once
 * into a static field shared by all instances.
 */
package com.ixralor.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FuturaLight extends TextView
{
    private static Typeface mFont;

    public FuturaLight(Context context)
    {
        super(context);

        // The font is not loaded in the layout editor, where isInEditMode is true.
        if (!isInEditMode())
            init();
    }

    public FuturaLight(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public FuturaLight(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        if (!isInEditMode())
            init();
    }

    protected void init()
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(getContext().getAssets(), "futuralig-webfont.ttf");
        setTypeface(mFont);
    }
}
