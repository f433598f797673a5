package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Stand-in for the older Google Cloud Messaging registrar (a push service that can't be had here).
 * Registering makes the service answer with its registration broadcast to this app; the stand-in
 * sends that broadcast in the service's place, with the id that GoogleCloudMessaging keeps.
 */
public final class GCMRegistrar {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static void register(Context context, String... senderIds) {
        Intent registration = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .addCategory(context.getPackageName());
        try {
            // Fetches the id at once, on the calling thread, and broadcasts the answer itself. The
            // real registrar only sends a request, and the service answers later.
            registration.putExtra("registration_id", GoogleCloudMessaging.getInstance(context).register(senderIds));
        } catch (IOException e) {
            registration.putExtra("error", "SERVICE_NOT_AVAILABLE");
        }
        context.sendBroadcast(registration);
    }
}
