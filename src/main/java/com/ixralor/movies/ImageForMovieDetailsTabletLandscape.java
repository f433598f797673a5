package com.ixralor.movies;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

/** Image to be used on Movie Details in tablet landscape */
public class ImageForMovieDetailsTabletLandscape extends ImageRecord {
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;
	
	/** Class constructor */
	public ImageForMovieDetailsTabletLandscape(Context context, String URL, int width, int height) {
		// Both dimensions come from the caller, so this class does no sizing from the screen
		// itself.
		super(URL, width, height, false, "match");
		setAnimation(android.R.anim.fade_in);
	}
}
