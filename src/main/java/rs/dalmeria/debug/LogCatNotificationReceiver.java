package rs.dalmeria.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Subclasses get entries already unpacked from the broadcast through the typed onReceive.
 */
abstract class LogCatNotificationReceiver extends BroadcastReceiver
{

    //region static methods
    // -------------------------------------------------------------------------------------
    // Static Methods
    // -------------------------------------------------------------------------------------

    private static final String INTENT_FILTER = "rs.dalmeria.debug.LogCatNotificationReceiver::INTENT_FILTER";
    private static final String KEY_ENTRY = "rs.dalmeria.debug.LogCatNotificationReceiver::KEY_ENTRY";

    /**
     * The entry goes into the Intent as a Serializable extra under KEY_ENTRY, so the receiving
     * side must read the same key.
     */
    public static void trigger(Context context, LogCatEntry entry)
    {
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(KEY_ENTRY, entry);
        // Only this app's receivers get the entries (LogCat sends every one of them).
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

    }
    //endregion

    //region main methods
    // -------------------------------------------------------------------------------------
    // Main Methods
    // -------------------------------------------------------------------------------------

    public void register(Context context)
    {
        // Matches only Intents whose action is INTENT_FILTER, which is exactly what trigger sends.
        // Not exported, so other apps can't send entries to it (the flag exists from API 33 on).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, new IntentFilter(INTENT_FILTER), Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, new IntentFilter(INTENT_FILTER));
    }

    public void unregister(Context context)
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is logged as a warning instead.
        try {
            context.unregisterReceiver(this);
        }
        catch (Exception exception) {
            Log.w("LogCatWarning", "Attempted to unregister LogCatNotification, but it wasn't registered");
        }
    }
    //endregion

    //region BroadcastReceiver
    // -------------------------------------------------------------------------------------
    // Main Methods
    // -------------------------------------------------------------------------------------

    protected abstract void onReceive(Context context, LogCatEntry entry);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A broadcast without the extra yields a null entry for the subclass.
        this.onReceive(context, (LogCatEntry) intent.getSerializableExtra(KEY_ENTRY));
    }
    //endregion

}
