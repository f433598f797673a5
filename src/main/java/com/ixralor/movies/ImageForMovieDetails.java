package com.ixralor.movies;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

/** Image to be used on Movie Details screen */
public class ImageForMovieDetails extends ImageRecord {
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;
	
	/** Class constructor */
	public ImageForMovieDetails(Context context, String URL) {
		// Height is screen width over 1.9; a 1080 px wide screen gives 1080 x 568.
		super(URL, getScreenWidth(context), (int) (getScreenWidth(context) / 1.9), false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
}
