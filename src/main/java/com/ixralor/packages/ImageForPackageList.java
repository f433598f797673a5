/*
 * Image record for a package list row, sized to the full screen width and width/1.9 high,
 * truncated (1080 px wide gives 568 px high), fading in.
 */
package com.ixralor.packages;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

public class ImageForPackageList extends ImageRecord {
   
   private static final long serialVersionUID = 1L;
   
   public ImageForPackageList(final Context context, final String URL) {
      super(URL, getScreenWidth(context),
                 (int)(getScreenWidth(context) / 1.9), false, "match");
      setAnimation(android.R.anim.fade_in);
   }
   
}
