package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Stand-in for the support library's MediaRouteChooserDialogFragment (mediarouter-v7, which is not
 * served): holds the chooser dialog.
 */
public class MediaRouteChooserDialogFragment extends DialogFragment {

    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sets no route selector on the dialog, unlike the support library's fragment, which
        // passes its selector to the chooser it creates.
        return onCreateChooserDialog(getContext(), savedInstanceState);
    }
}
