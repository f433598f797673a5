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
 * real button it needs a FragmentActivity to show them in.
 */
public class MediaRouteButton extends View {

    private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        FragmentActivity activity = (FragmentActivity) getContext();
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        if (session != null && session.isConnected())
            mDialogFactory.onCreateControllerDialogFragment().show(activity.getSupportFragmentManager(), "MediaRouteControllerDialogFragment");
        else
            mDialogFactory.onCreateChooserDialogFragment().show(activity.getSupportFragmentManager(), "MediaRouteChooserDialogFragment");
        return true;
    }
}
