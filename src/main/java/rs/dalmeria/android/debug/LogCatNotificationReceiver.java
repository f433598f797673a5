package rs.dalmeria.android.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Subclasses receive each LogCatEntry sent through trigger while they are registered.
 */
abstract class LogCatNotificationReceiver extends BroadcastReceiver {
    private static final String INTENT_FILTER = "rs.dalmeria.debug.LogCatNotificationReceiver::INTENT_FILTER";
    private static final String KEY_ENTRY = "rs.dalmeria.debug.LogCatNotificationReceiver::KEY_ENTRY";

    public static void trigger(Context context, LogCatEntry entry) {
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(KEY_ENTRY, entry);

        // The broadcast is matched by action only, so any receiver registered for this action gets
        // it.
        context.sendBroadcast(intent);
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(INTENT_FILTER));
    }

    public void unregister(Context context) {
        try {
            // Unregistering a receiver that is not registered throws; that case is only logged as
            // a warning.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            Log.w("LogCatWarning", "Attempted to unregister LogCatNotification, but it wasn't registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The entry is null if the intent lacks the extra.
        onReceive(context, (LogCatEntry) intent.getSerializableExtra(KEY_ENTRY));
    }

    protected abstract void onReceive(Context context, LogCatEntry entry);
}
