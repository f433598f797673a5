/*
 * Gives the media route button the app's themed dialogs. A chooser request yields a
 * CastDeviceSelectionDialog and a controller request a CastControllerDialog, with a new fragment
 * on each call.
 */
package com.ixralor.cast;

import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

public class CastThemeFactory extends MediaRouteDialogFactory
{
    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment()
    {
        return new CastDeviceSelectionDialog();
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment()
    {
        return new CastControllerDialog();
    }
}
