/*
 * Image record for package rows in tablet landscape: half the screen width and a third of its
 * height, truncated, so 1920 by 1200 gives 960 by 400, fading in.
 */
package com.ixralor.packages;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

public class ImageForPackageListTabletLandscape extends ImageRecord {
   
   private static final long serialVersionUID = 1L;
   
   public ImageForPackageListTabletLandscape(final Context context, final String URL) {
      super(URL, getScreenWidth(context) / 2, (int)(getScreenHeight(context) / 3f),
                 false, "match");
      setAnimation(android.R.anim.fade_in);
   }
   
}
