/*
 * Supplies the Cast device chooser dialog built with the CastMediaSelectionDialog style, so device
 * selection takes the app's theme; savedInstanceState is not used.
 */
package com.ixralor.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;

import com.ixralor.R;

public class CastDeviceSelectionDialog extends MediaRouteChooserDialogFragment
{
    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState)
    {
        return new MediaRouteChooserDialog(context, R.style.CastMediaSelectionDialog);
    }
}
