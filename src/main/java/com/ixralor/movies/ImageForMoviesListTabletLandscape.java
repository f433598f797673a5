package com.ixralor.movies;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

/** Image to be used on Movie list */
public class ImageForMoviesListTabletLandscape extends ImageRecord {
	
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;
	
	/** Class constructor */
	public ImageForMoviesListTabletLandscape(Context context, String URL) {
		// Sized from screen height: a quarter for height, that over 1.41 for width; 1200 px gives
		// 212 x 300.
		super(URL, (int) (((getScreenHeight(context) / 4)) / 1.41), getScreenHeight(context)/4, false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
}
