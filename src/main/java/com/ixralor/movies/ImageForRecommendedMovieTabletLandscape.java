package com.ixralor.movies;

import android.content.Context;

import com.dalmeria.studio.data.ImageRecord;

/** Image to be used on Movie Details */
public class ImageForRecommendedMovieTabletLandscape extends ImageRecord {
	
	/** Version ID for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * Only the setters write these; the image size comes from the constructor arguments.
	 */
	private int mWeight;
	private int mHeight;
	
	public void setmWeight(int mWeight) {
		this.mWeight = mWeight;
	}
	public void setmHeight(int mHeight) {
		this.mHeight = mHeight;
	}
	
	/** Class constructor */
	public ImageForRecommendedMovieTabletLandscape(Context context, String URL, int width, int height) {
		super(URL, width, height, false, "match");
		
		setAnimation(android.R.anim.fade_in);
	}
}
