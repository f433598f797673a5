/*
 * Shows one gallery slide: a screen-sized image with an optional vignette on top, plus a tap
 * handler that opens whatever the slide record points to. The sizing constructor fixes the image
 * box before the view exists, and getData stores the record. onCreateView inflates a FrameLayout
 * whose first child is the image and second is the vignette, then draws both and wires the click.
 * On a tap, the record's movies take precedence over its packages, and both take precedence over
 * an external link.
 */
package com.ixralor.index;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.AppActivity;
import com.ixralor.R;
import com.ixralor.Util;
import com.ixralor.movies.MoviesActivity;
import com.ixralor.packages.PackagesActivity;

import java.util.HashMap;

/**
 * ValidFragment is suppressed because of the sized constructor. A fragment the system recreates
 * uses the empty one, so mWidth and mHeight are 0; mData comes back from the arguments, which
 * DalmeriaFragment.onCreate hands to getData.
 */
@SuppressLint({ "ValidFragment", "InflateParams" })
public class GaleryFragment extends DalmeriaFragment<DalmeriaActivity>
{
    private Record mData;
    private int mWidth;
    private int mHeight;

    public GaleryFragment()
    {
    }

    public GaleryFragment(AppActivity context)
    {
        // On a tablet in landscape the image takes two thirds of the width and a third of the
        // height; for example, a 1920x1200 screen gives 1280x400.
        if (Util.isTabletLandscape(context))
        {
            mWidth = ImageRecord.getScreenWidth(context) * 2 / 3;
            mHeight = ImageRecord.getScreenHeight(context) / 3;
        }
        else
        {
            mWidth = ImageRecord.getScreenWidth(context);
            // Elsewhere the image spans the full width at a 1.9:1 ratio, truncated to an int; for
            // example, a width of 1080 gives a height of 568.
            mHeight = (int) (ImageRecord.getScreenWidth(context) / 1.9);
        }
    }

    public int getmWidth()
    {
        return mWidth;
    }

    public void setmWidth(int mWidth)
    {
        this.mWidth = mWidth;
    }

    public int getmHeight()
    {
        return mHeight;
    }

    public void setmHeight(int mHeight)
    {
        this.mHeight = mHeight;
    }

    public void getData(Record data)
    {
        this.mData = data;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // With a null root, the layout parameters declared on the frame's root are not resolved
        // against container, which is why InflateParams is suppressed.
        FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.z__galery_fragment, null);

        // Child order in the layout matters: index 0 must be the image and index 1 the vignette,
        // or these casts fail.
        final ImageView imageView = (ImageView) frame.getChildAt(0);
        final ImageView vignetteView = (ImageView) frame.getChildAt(1);

        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RecordSet movies = mData.getRecordSet("movies");
                int movieCount = movies.size();
                RecordSet packages = mData.getRecordSet("packages");
                int packageCount = packages.size();

                // One movie opens its details and several open a movie list. Packages count only
                // when there are no movies: one opens a package view in MoviesActivity with its
                // movies, and several open the packages index.
                if (movieCount == 1)
                    triggerAction(MoviesActivity.class, "Details", movies.get(0));
                else if (movieCount > 1)
                    triggerAction(MoviesActivity.class, "List", movies);
                else if (packageCount == 1)
                    triggerAction(MoviesActivity.class, "Package", packages.get(0), packages.get(0).getRecordSet("movies"));
                else if (packageCount > 1)
                    triggerAction(PackagesActivity.class, "Index", packages);
                else if (!mData.isEmpty("link"))
                {
                    // The link field is read as a map whose url entry is parsed into a Uri and
                    // opened with ACTION_VIEW, so any app that handles the address can take it.
                    HashMap objectLink = (HashMap) mData.getObject("link");
                    String link = objectLink.get("url").toString();

                    Uri webAddress = Uri.parse(link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webAddress);

                    startActivity(intent);
                }
            }
        });

        // The vignette is drawn before the image load starts, and both draw nothing until getData
        // has set mData.
        showVignette(vignetteView);
        showImage(imageView);

        return frame;
    }

    public void showImage(ImageView imageView)
    {
        if (mData != null && imageView != null)
        {
            // The image is requested in the box from the constructor or the setters, in "match"
            // mode.
            ImageRecord image = new ImageRecord(mData.get("image"), mWidth, mHeight, false, "match");
            image.showImage(imageView);
        }
    }

    public void showVignette(ImageView vignetteView)
    {
        if (mData != null)
        {
            String vignette = mData.get("vignette");
            String customVignette = mData.get("customVignette");

            // A non-empty vignette wins over customVignette, and the flag passed to
            // Vignette.showVignette is true only for the custom one.
            if (!vignette.isEmpty() && vignetteView != null)
                Vignette.showVignette(vignette, vignetteView, false);
            else if (customVignette != null && vignetteView != null)
                Vignette.showVignette(customVignette, vignetteView, true);
        }
    }
}
