/*
 * Sizes a recommended-movie image record either from a quarter of the screen width or from a given
 * display width, with the height a fixed multiple of the width; the padding used in that width is
 * read from the theme once and then cached.
 */
package com.ixralor.movies;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.dalmeria.studio.data.ImageRecord;
import com.ixralor.R;

/** Image to be used on 'Recommended Movies' block in Movie Details */
public class ImageForRecommendedMovie extends ImageRecord {
	/**
	 * Static cache of the padding: null until first read, then shared by every instance.
	 */
	static Integer mPadding=null;
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;
	
	/** Class constructor */
	public ImageForRecommendedMovie(Context context, String URL) {
		super(URL, getScreenWidth(context)/4, (int)((getScreenWidth(context)/4)*1.4), false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
	public ImageForRecommendedMovie(Context context, String URL, int width_display) {
		super(URL, getWidth(context,width_display), getHeight(context,width_display), false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
	
	public static Integer getWidth(Context context,int width_display){
		int oneSide = getImageOneSidePadding(context);
		// With width_display 800 and padding 8: 800/8 - 8 - 8/8 = 100 - 8 - 1 = 91.
		int width = width_display/8-oneSide-oneSide/8;
		return width;
	}
	
	public static int getImageOneSidePadding(Context context){
		if (mPadding != null){
			return mPadding;
		}else{
			TypedValue typedValue = new TypedValue();
	
		    int[] paddingAttr = new int[] { R.attr.dimen_paddingSmall };
	
		    TypedArray a = context.obtainStyledAttributes(typedValue.data, paddingAttr);
		    // Falls back to -1 when the attribute is not resolved, and that value is cached too.
		    mPadding = a.getDimensionPixelSize(0, -1);
		    a.recycle();
		    return mPadding;
	    }
	}
	public static Integer getHeight(Context context,int width_display){
		// A width of 91 gives (int) 145.6 = 145.
		return (int)(getWidth(context,width_display)*1.6);
	}
}
