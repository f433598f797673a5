package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Stand-in for the support library's MediaRouteButton (mediarouter-v7, which is not served): a
 * plain view (its look comes from the layout) that, when clicked, shows its factory's chooser, or
 * its controller while a session is connected (here Cast is the only kind of route). Like the
 * real button it needs a FragmentActivity to show them in, and it shows only while a route (an
 * announced cast device) is there.
 */
public class MediaRouteButton extends View {

    private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();
    private int mRequestedVisibility;

    public MediaRouteButton(Context context) {
        super(context);
        mRequestedVisibility = getVisibility();
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRequestedVisibility = getVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        mRequestedVisibility = visibility;
        boolean noRoute = CastContext.getSharedInstance(getContext()).getDevices().isEmpty();
        super.setVisibility(visibility == VISIBLE && noRoute ? GONE : visibility);
    }

    public void refreshRoute() {
        setVisibility(mRequestedVisibility);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Casts the context directly, so a ContextWrapper around the activity throws
        // ClassCastException here; the support library's button unwraps ContextWrappers to find
        // its FragmentActivity.
        FragmentActivity activity = (FragmentActivity) getContext();
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        if (session != null && session.isConnected())
            mDialogFactory.onCreateControllerDialogFragment().show(activity.getSupportFragmentManager(), "MediaRouteControllerDialogFragment");
        else
            mDialogFactory.onCreateChooserDialogFragment().show(activity.getSupportFragmentManager(), "MediaRouteChooserDialogFragment");
        return true;
    }
}
