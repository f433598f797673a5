/*
 * Builds a plain-text ACTION_SEND intent with the subject and text, asks the package manager which
 * activities accept it, and lists their labels in an AlertDialog instead of the system chooser.
 * When the user picks an entry, the listener gets its label first, and then the intent goes to
 * that activity.
 */
package com.ixralor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ixralor.R;

import java.util.List;

/**
 * Shares a text: lists the apps that take it, sends it to the one the user picks and reports which
 * one that was.
 */
public class ShareHelper
{
    public interface ItemSelectedListener
    {
        void onSelect (String name);
    }

    private final Activity mActivity;
    private final String mTitle;
    private final String mText;
    private final ItemSelectedListener mListener;

    public ShareHelper (Activity activity, String title, String text, ItemSelectedListener listener)
    {
        mActivity = activity;
        mTitle = title;
        mText = text;
        mListener = listener;
    }

    public void share ()
    {
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, mText);

        PackageManager packageManager = mActivity.getPackageManager();
        // Flag 0 returns every matching activity; names is filled in the same order, so the
        // dialog's which indexes both targets and names.
        final List<ResolveInfo> targets = packageManager.queryIntentActivities(send, 0);
        final String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = targets.get(i).loadLabel(packageManager).toString();
        }

        AlertDialog.Builder chooser = new AlertDialog.Builder(mActivity).setTitle(R.string.share_with);
        // With no target, the dialog shows only a message: nothing is sent and the listener is not
        // called.
        if (names.length == 0) {
            chooser.setMessage(R.string.share_no_app);
        } else {
            chooser.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    ActivityInfo target = targets.get(which).activityInfo;
                    if (mListener != null) {
                        mListener.onSelect(names[which]);
                    }
                    // A copy of the intent is made explicit to the picked activity's package and
                    // class, so it goes straight there.
                    mActivity.startActivity(new Intent(send).setClassName(target.packageName, target.name));
                }
            });
        }
        chooser.show();
    }
}
