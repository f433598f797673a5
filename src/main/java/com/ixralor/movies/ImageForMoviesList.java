package com.ixralor.movies;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

/** Image to be used on Movie list */
public class ImageForMoviesList extends ImageRecord {
	
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;
	
	/** Class constructor */
	public ImageForMoviesList(Context context, String URL) {
		// Height uses the unrounded width times 1.41; a 1080 px screen gives 327 x 461.
		super(URL, (int) (getScreenWidth(context) / 3.3f), (int) ((getScreenWidth(context) / 3.3f) * 1.41), false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
}
