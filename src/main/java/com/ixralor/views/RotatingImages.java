/*
 * Cross-fades through a list of images in two stacked ImageViews that fill the frame. set waits
 * for a layout pass so the view has a measured width, then builds one ImageRecord per image sized
 * to that width and to getHeight. It shows the first image in the top view and starts
 * scheduleChange. Each change copies the top bitmap to the bottom view, shows the next record on
 * top and fades it in.
 */
package com.ixralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.data.ImageRecord;
import com.ixralor.R;
import com.ixralor.index.IndexActivity;

public class RotatingImages extends FrameLayout {

	private ImageView mPreviousImage;
	private ImageView mNextImage;
	
	private ImageRecord[] mSource;
	
	/**
	 * Stays -1 until set's layout listener has shown the first image; scheduleChange does nothing
	 * before that.
	 */
	private int mCurrentIndex = -1;
	
	private String[] mImages;

	public RotatingImages(Context context) {
		super(context);
		if(!isInEditMode()) {
			init();
		}
	}

	public RotatingImages(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			init();
		}
	}
	
	public RotatingImages(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()) {
			init();
		}
	}
	
	private void init() {
		mPreviousImage = new ImageView(getContext());
		addView(mPreviousImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mNextImage = new ImageView(getContext());
		addView(mNextImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public void set(final String[] images, final Boolean scaleHeight) 
	{
		mImages = images;
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() 
			{
				
			    // Removing the listener on its first call makes the setup run only once; the
			    // observer may only be used while it is alive.
			    if (getViewTreeObserver().isAlive()) 
			    {
			        getViewTreeObserver().removeGlobalOnLayoutListener(this);
			    }
			    
			    int height = RotatingImages.getHeight(RotatingImages.this, scaleHeight);
			    
				mSource = new ImageRecord[images.length];
				for(int i=0; i < images.length; i++) 
				{
					mSource[i] = new ImageRecord(images[i], getMeasuredWidth(), height, false, "match");
					mSource[i].getDrawable(getContext(), null);
					
					if(i == 0) {
						mCurrentIndex = 0;
						mSource[mCurrentIndex].showImage(mNextImage);
						scheduleChange();
					}
				}
			}
			
		});
	}
	
	/**
	 * Without scaleHeight the height is half the measured width, e.g. 720 px gives 360. With it,
	 * the height is the IndexActivity's scrollerHeight minus the parent's measured height, so the
	 * context must be an IndexActivity and the parent a ViewGroup.
	 */
	public static int getHeight(View thisView, Boolean scaleHeight)
	{
		int height = thisView.getMeasuredWidth()/2;
	    if(scaleHeight)
	    {
	    	height = ((IndexActivity)thisView.getContext()).scrollerHeight;
	    	ViewGroup parent = (ViewGroup)thisView.getParent();
	    	height -= parent.getMeasuredHeight();
	    }
	    
	    return height;
	}
	
	
	private void scheduleChange() 
	{
		if(mCurrentIndex > -1 && mImages.length > 1) 
		{
			int delay = Config.getInt(R.string._home_highlighted_timeout_in_milliseconds, getContext());
			// Randomize the delay to between 80% and 120% of the configured timeout
			delay = (int) (delay * 0.8f + delay * 0.4f * Math.random());
			// A configured 5000 ms gives a delay anywhere from 4000 to 6000 ms.
			postDelayed(new Runnable() 
			{
				public void run() 
				{
					Drawable drawable = mNextImage.getDrawable();
					// If the top image has no bitmap yet, this tick changes nothing and only the
					// next one is scheduled.
					if(drawable!=null && drawable instanceof BitmapDrawable)
					{
						Bitmap nextBitmap = ((BitmapDrawable)drawable).getBitmap();
		
						if(nextBitmap!=null) 
						{
							mPreviousImage.setImageBitmap(nextBitmap);
							// Wraps around the records, e.g. with 3 images index 2 goes to 0.
							mCurrentIndex = (mCurrentIndex + 1) % mSource.length;					
							mSource[mCurrentIndex].showImage(mNextImage);
							
							mNextImage.setAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
						}
					}
					// Reposts itself after every tick, with a fresh random delay each time.
					scheduleChange();
				}
			}, delay);
		}
	}
}
