/*
 * A 60 by 60 "wrap" image for list cells that fades in with the platform fade_in animation; the
 * context is not used.
 */
package com.ixralor.index;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

public class ImageForCell extends ImageRecord
{
    private static final long serialVersionUID = 1L;

    public ImageForCell(Context context, String URL)
    {
        super(URL, 60, 60, true, "wrap");
        setAnimation(android.R.anim.fade_in);
    }
}
