/*
 * Backs a ViewPager with fragments that subclasses build from a RecordSet, and passes page events
 * to overridable hooks. The data constructors find the pager in the activity, attach this adapter,
 * and route selection, scroll and scroll-state events to onPageChanged, onPageScrooled and
 * onPageScrollStateChangedd. getItem asks getFragment for each page and keeps it in a position map
 * until destroyItem drops it. slideShow runs a Timer whose task moves the pager forward on the UI
 * thread and wraps to the first page.
 */
package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	private DalmeriaActivity mContext;
	private RecordSet mData;
	private int mSize;
    private ViewPager mPager;
	private boolean slidderStoped = false;
    private final SparseArray<Fragment> mList = new SparseArray<Fragment>();

	
	/**
	 * Leaves the context, pager and data unset, so methods that touch the pager need one of the
	 * other constructors.
	 */
	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}
			
	public ViewPagerAdapter(DalmeriaActivity context, Integer pagerId, RecordSet data, int size){
		super(context.getSupportFragmentManager());
        mContext = context;
		this.mPager = this.mContext.findViewById(pagerId);
        mPager.setHorizontalScrollBarEnabled(true);		
		mData = data;
        // The size is set before the pager is attached, so the count the pager stores matches.
        mSize = size;
        mPager.setAdapter(this);
        mPager.setOffscreenPageLimit(1);

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
				onPageScrooled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				onPageScrollStateChangedd(state);
				
			}

		});

	}
	
	
	public ViewPagerAdapter(DalmeriaActivity context, Integer pagerId, RecordSet data, int size, View layout){
		super(context.getSupportFragmentManager());
		mContext = context;
		this.mPager = this.mContext.findViewById(pagerId);
        mPager.setHorizontalScrollBarEnabled(true);	
		mData = data;
		mSize = size;
		// Keeps two pages on each side of the current one alive, one more than the other data
		// constructor.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(this);		     
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				onPageChanged(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			
				onPageScrooled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			
				onPageScrollStateChangedd(state);
			}
		});
	}
	
	/**
	 * The flag is only stored and returned here; the slideshow code does not read it.
	 */
	public boolean isSlidderStoped() {
		return slidderStoped;
	}

	public void setSlidderStoped(boolean slidderStoped) {
		this.slidderStoped = slidderStoped;
	}
		
	/**
	 * Subclasses override this to build the page at position; this version returns null.
	 */
	public DalmeriaFragment<DalmeriaActivity> getFragment(RecordSet data, int position, ViewPager pager){
		return null;
	}

	/**
	 * Called by the pager when a page must be created; the fragment is remembered by position so
	 * getFragmentOnPosition can reach it.
	 */
	@Override
    public Fragment getItem(int position) {
		
		Fragment f = getFragment(mData, position, mPager);
		mList.put(position,f);
		return f;

    }
	
	/**
	 * Returns null for positions whose fragment has not been created yet or has been destroyed.
	 */
	public Fragment getFragmentOnPosition(int position){
		return mList.get(position);
	}

    public void onPageChanged(int position){

	}


	public void onPageScrooled(int position, float positionOffset,
			int positionOffsetPixels) {

		
	}


	public void onPageScrollStateChangedd(int state) {
        
	}

	/**
	 * Removing the entry limits the map to the pages the pager currently holds.
	 */
	public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mList.remove(position);
    }
	
	public int getCount() {
		return getSize();
	}
	
	/**
	 * Negative sizes count as zero, so a size of -3 gives an empty pager.
	 */
	public int getSize(){
		return mSize > 0 ? mSize:0;
	}
	
	public int getCurrentPosition(){
		return mPager.getCurrentItem();
	}

    private SwitchPageTask mTask;
    private Timer mTimer;

    /**
     * The first switch comes after 2 s, then one every seconds*1000 ms; seconds = 5 gives switches
     * at 2000 ms, 7000 ms, 12000 ms and so on. Each call stops the slideshow started before and
     * starts a new Timer; stopSlideShow ends its thread.
     */
    public void slideShow(int seconds) {
        stopSlideShow();
        mTimer = new Timer();
        mTask = new SwitchPageTask();
        mTimer.schedule(mTask, 2000, seconds*1000);
    }

    public void stopSlideShow() {
        if (mTask != null)
            mTask.cancel();
        if (mTimer != null)
            mTimer.cancel();
    }

    /**
     * The Timer runs this on its own thread, so the page change is posted to the UI thread. With 4
     * records, page 3 goes back to page 0 and page 1 goes to page 2.
     */
    class SwitchPageTask extends TimerTask {
        @Override
        public void run() {
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    if (mPager.getCurrentItem() == mData.size()-1)
                        mPager.setCurrentItem(0, true);
                    else
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
            });
        }
    }
    public void setAnimation(ViewPager.PageTransformer trasformer){
        mPager.setPageTransformer(true, trasformer);
    }


	/**
	 * Draws an 80 by 80 pixel blue square centred in the view.
	 */
	@SuppressLint("DrawAllocation")
    class Indicator extends View{
        public Indicator(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {

            int x = getWidth() / 2;
            int y = getHeight() / 2;

            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
            Rect r = new Rect(x - 40, y - 40, x + 40, y + 40);
            canvas.drawRect(r, paint);
        }
    }
}
