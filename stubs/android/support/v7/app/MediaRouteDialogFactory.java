package android.support.v7.app;

/**
 * Stand-in for the support library's MediaRouteDialogFactory (mediarouter-v7, which is not
 * served): makes the dialogs that the route button shows.
 */
public class MediaRouteDialogFactory {

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
