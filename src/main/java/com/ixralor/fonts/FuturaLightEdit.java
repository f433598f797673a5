/*
 * EditText counterpart of FuturaLight that loads the same light Futura asset into its own static
 * field, so each of the two classes creates its own Typeface once. getTypefaceCustom hands the
 * cached font to code that styles other views, loading it first if no instance has done so yet.
 */
package com.ixralor.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class FuturaLightEdit extends EditText
{
    private static Typeface mFont;

    public FuturaLightEdit(Context context)
    {
        super(context);

        if (!isInEditMode())
            init();
    }

    public FuturaLightEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public FuturaLightEdit(Context context, AttributeSet attrs, int defStyle)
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

    public static Typeface getTypefaceCustom(Context context)
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(context.getAssets(), "futuralig-webfont.ttf");

        return mFont;
    }
}
