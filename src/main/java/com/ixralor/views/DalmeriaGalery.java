/*
 * Backs a ViewPager with one image page per record of a RecordSet, and can advance the pager on a
 * timer as a slide show. Each constructor stores the activity, pager and records in the static
 * fields and sets itself as the pager's adapter. The constructors that take a pause also start
 * slideShow. Each GaleryItem copies its record's image resource id into its fragment arguments,
 * and onCreateView turns that id into an ImageView.
 */
package com.ixralor.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter to create changeable galery
 */
@SuppressLint("ValidFragment")
public class DalmeriaGalery extends FragmentPagerAdapter
{
    /**
     * These fields are static, so every constructor call overwrites them, and the slide shows and
     * each new GaleryItem read the most recent gallery's pager, images and activity.
     */
    private static ViewPager   mPager    = null;

    private static RecordSet   mImages   = null;

    private static DalmeriaActivity mContext = null;

    /**
     * Finds the pager by id in the activity, so the activity's layout must already contain it;
     * pause is the slide-show interval in seconds and must be positive, because Timer rejects a
     * period of zero or less.
     */
    public DalmeriaGalery(int pagerId, RecordSet images, DalmeriaActivity context, int pause)
    {
        super(context.getSupportFragmentManager());
        mContext = context;

        mPager = mContext.findViewById(pagerId);

        mImages = images;

        // Runs after mImages is set, since the pager may ask getCount as soon as it has an
        // adapter.
        mPager.setAdapter(this);

        slideShow(pause);
    }
    
    /**
     * Same as the first constructor, but no slide show is started.
     */
    public DalmeriaGalery(int pagerId, RecordSet images, DalmeriaActivity context)
    {
        super(context.getSupportFragmentManager());
        mContext = context;

        mPager = mContext.findViewById(pagerId);

        mImages = images;

        mPager.setAdapter(this);
    }

    /**
     * Takes the pager itself instead of looking it up by id.
     */
    public DalmeriaGalery(ViewPager pager, RecordSet images, DalmeriaActivity context, int pause)
    {
        super(context.getSupportFragmentManager());
        mContext = context;

        mPager = pager;
        
        TextView label = new TextView(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(params);
        label.setTextColor(Color.GREEN);
        label.setText("It's work!!!!!!");
        mPager.addView(label);

        mImages = images;

        mPager.setAdapter(this);
        
        slideShow(pause);

    }

    /**
     * The first page change comes 6000 ms after this call and then one every pause seconds, e.g.
     * pause 4 gives changes at 6 s, 10 s and 14 s.
     */
    private void slideShow(int pause)
    {
        final Timer timer = new Timer();
        // The activity this gallery was made for; the timer ends once it is closed.
        final DalmeriaActivity context = mContext;

        class SwitchPageTask extends TimerTask
        {
            @SuppressWarnings("javadoc")
			public void run()
            {
            	// Checked on the timer thread before each tick, so the timer stops once the
            	// activity finishes instead of posting to it.
            	if (context.isFinishing())
            	{
            		timer.cancel();
            		return;
            	}
            	// The tick runs on the timer thread and page changes touch views, so they are
            	// posted to the UI thread.
            	mContext.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // On the last page it wraps to the first with a smooth scroll; e.g. with 3
                        // images page 2 goes to 0, while pages 0 and 1 advance by one without
                        // animation.
                        if (mPager.getCurrentItem() == mImages.size() - 1)
                        {
                            mPager.setCurrentItem(0, true);
                        }
                        else
                        {
                            mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                        }
                    }
                });
            }
        }

        timer.schedule(new SwitchPageTask(), 6000, pause * 1000);
    }

    public void onImageClicked(Record data, int position)
    {
        // Redefine this!
    }

    @SuppressWarnings("Instantiatable")
    public static class GaleryItem extends Fragment
    {
        private ImageView  mImage;

        private final int  mPosition;

        /**
         * No-argument constructor for the framework to recreate the fragment; the image then comes
         * from the arguments that the framework keeps.
         */
        public GaleryItem()
        {
            mPosition = 0;
        }

        /**
         * Reads the shared static mImages, so a gallery must have been constructed first; the
         * image id goes into the arguments so that it survives fragment recreation.
         */
        public GaleryItem(int position)
        {
            mPosition = position;
            Bundle arguments = new Bundle();
            arguments.putInt("image", mImages.get(position).getInt("image"));
            setArguments(arguments);
        }

        @SuppressLint("NewApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {

            mImage = new ImageView(getActivity());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            mImage.setLayoutParams(params);

            mImage.setImageResource(getArguments().getInt("image"));

            return mImage;
        }

        public ImageView getImage()
        {
            return mImage;
        }
    }

    /**
     * Called by FragmentPagerAdapter when the pager needs a page that has no fragment yet.
     */
    @Override
    public Fragment getItem(int position)
    {
        return new GaleryItem(position);

    }

    @Override
    public int getCount()
    {
        return mImages.size();
    }

}
