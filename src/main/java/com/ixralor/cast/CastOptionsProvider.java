/*
 * Configures the Cast framework. getCastOptions takes the receiver application id from the app_id
 * string resource and attaches media options. Those options open PlayerActivity both as the
 * expanded controller and as the target when the media notification is tapped. No additional
 * session providers are offered.
 */
package com.ixralor.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.ixralor.R;
import com.ixralor.player.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider
{
    @Override
    public CastOptions getCastOptions(Context context)
    {
        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(CUSTOM_NAMESPACE);

        return new CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.app_id))
                .setCastMediaOptions(buildCastMediaOptions())
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context)
    {
        // Null here stands for no additional session providers beyond the Cast one.
        return null;
    }

    private CastMediaOptions buildCastMediaOptions()
    {
        return new CastMediaOptions.Builder().setNotificationOptions(buildNotificationControls())
                .setExpandedControllerActivityClassName(PlayerActivity.class.getName())
                .build();
    }

    private NotificationOptions buildNotificationControls()
    {
        // Only the target activity is set, so the notification's buttons and other settings come
        // from the builder's defaults.
        return new NotificationOptions.Builder().setTargetActivityClassName(PlayerActivity.class.getName())
                .build();
    }

    /**
     * Cast custom message namespaces take the urn:x-cast: prefix, followed here by a custom name.
     */
    public static final String CUSTOM_NAMESPACE = "urn:x-cast:custom_namespace";
}
