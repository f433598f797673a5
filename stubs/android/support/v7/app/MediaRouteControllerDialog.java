package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Stand-in for the support library's MediaRouteControllerDialog (mediarouter-v7, which is not
 * served): a plain dialog titled with the connected receiver's name, with a button that ends the
 * session.
 */
public class MediaRouteControllerDialog extends Dialog {

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the receiver's name from the Cast session, not from MediaRouter's selected route.
        // It offers only a stop button, without the volume and media controls of the support
        // library's dialog.
        final CastContext castContext = CastContext.getSharedInstance(getContext());
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null)
            setTitle(session.getCastDevice().getFriendlyName());
        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                castContext.getSessionManager().endCurrentSession(true);
            }
        });
        setContentView(stop);
    }
}
