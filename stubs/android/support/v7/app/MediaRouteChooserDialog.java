package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;

/**
 * Stand-in for the support library's MediaRouteChooserDialog (mediarouter-v7, which is not
 * served): a plain dialog that lists the receivers by name (here Cast is the only kind of route);
 * picking one starts a session to it.
 */
public class MediaRouteChooserDialog extends Dialog {

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        final CastContext castContext = CastContext.getSharedInstance(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // Every announced device is listed unfiltered, whereas the support library's dialog shows
        // only routes matching its route selector.
        for (final CastDevice device : castContext.getDevices()) {
            TextView item = new TextView(getContext());
            item.setText(device.getFriendlyName());
            item.setPadding(32, 24, 32, 24);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    castContext.getSessionManager().startSession(device);
                }
            });
            list.addView(item);
        }
        setContentView(list);
    }
}
