/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager, with one action string
 * per subclass. A subclass supplies getUniqueIdentifier and the Bundle-based onReceive. send
 * builds the action from the package name, this base class name and that identifier, attaches the
 * extras and broadcasts. register subscribes the same instance to that action, and the final
 * Intent-based onReceive unwraps the extras and passes them down. register must run before a send
 * for the receiver to hear it, and unregister detaches it.
 */
package com.ixralor.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import rs.dalmeria.debug.LogCat;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver
{
    protected abstract String getUniqueIdentifier();

    protected abstract void onReceive(Context context, Bundle data);

    public final void send(Context context)
    {
        send(context, null);
    }

    public final void send(Context context, Bundle data)
    {
        // A null Bundle is replaced with an empty one, so putExtras and the log line always get a
        // Bundle.
        if (data == null)
            data = new Bundle();

        Intent broadcastIntent = new Intent(getIntentFilter(context));
        broadcastIntent.putExtras(data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

        LogCat.info("Broadcast sent:", getIntentFilter(context), data);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Only the extras reach the subclass, because the action was already matched by the filter
        // at registration.
        onReceive(context, intent.getExtras());
    }

    public final void register(Context context)
    {
        // The filter uses the same action string that send puts on the Intent, so a receiver hears
        // only broadcasts whose identifier equals its own.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(getIntentFilter(context)));
    }

    public static final void unregister(Context context, BaseBroadcastReceiver broadcastReceiver)
    {
        try
        {
            // Any exception thrown while unregistering is caught and ignored.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
        catch (Exception e)
        {
        }
    }

    // Action string scoped to the app package and to each receiver type
    private String getIntentFilter(Context context)
    {
        // Example: "<package>
        // com.ixralor.broadcasts.BaseBroadcastReceiver::MobilePhoneVerifiedBroadcast::INTENT_FILTER".
        return context.getPackageName() + " " + BaseBroadcastReceiver.class.getCanonicalName() + "::" + getUniqueIdentifier() + "::" + INTENT_FILTER;
    }

    private static final String INTENT_FILTER = "INTENT_FILTER";
}
