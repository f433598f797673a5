/*
 * Supplies the Cast controller dialog built with the CastMediaControllerDialog style, so the
 * playback controls take the app's theme; the bundle argument is not used.
 */
package com.ixralor.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;

import com.ixralor.R;

public class CastControllerDialog extends MediaRouteControllerDialogFragment
{
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle bundle)
    {
        return new MediaRouteControllerDialog(context, R.style.CastMediaControllerDialog);
    }
}
