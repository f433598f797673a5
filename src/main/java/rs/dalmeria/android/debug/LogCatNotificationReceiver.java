/*
 * Broadcast channel for log entries within the app. trigger sends an entry as a Serializable extra
 * on a broadcast with a fixed action. A subclass registered through register gets it back in its
 * own onReceive(Context, LogCatEntry). Register before entries are sent, since earlier broadcasts
 * are not delivered, and unregister with the same context.
 */
package rs.dalmeria.android.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

abstract class LogCatNotificationReceiver extends BroadcastReceiver {
    private static final String INTENT_FILTER = "rs.dalmeria.debug.LogCatNotificationReceiver::INTENT_FILTER";
    private static final String KEY_ENTRY = "rs.dalmeria.debug.LogCatNotificationReceiver::KEY_ENTRY";

    public static void trigger(Context context, LogCatEntry entry) {
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(KEY_ENTRY, entry);

        // Only this app's receivers get the entries.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void register(Context context) {
        // Not exported, so other apps can't send entries to it (the flag exists from API 33 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, new IntentFilter(INTENT_FILTER), Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, new IntentFilter(INTENT_FILTER));
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is caught and logged
     * as a warning, so calling this twice is harmless.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            Log.w("LogCatWarning", "Attempted to unregister LogCatNotification, but it wasn't registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, and the cast passes that null on to the subclass.
        onReceive(context, (LogCatEntry) intent.getSerializableExtra(KEY_ENTRY));
    }

    protected abstract void onReceive(Context context, LogCatEntry entry);
}
