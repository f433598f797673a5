package rs.dalmeria.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * A complimentary class to LogCat. To use it, make sure this line is in the AndroidManifest:
 * <meta-data android:name="rs.dalmeria.debug" android:value="7" />
 *
 * And include a call to LogCat.init(context); in the Application class.
 */
public class LogCat
{
    //region properties
    // ------------------------------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------------------------------

    private static int mDebugLevel = -1;

    /**
     * Kept from init, to broadcast each entry to the LogCatNotificationReceivers.
     */
    private static Context mContext;

    private static String TAG = "LogCat";
    private static String KEY = "rs.dalmeria.debug";
    // endregion

    //region main methods
    // ------------------------------------------------------------------------------------------------
    // Main Methods
    // ------------------------------------------------------------------------------------------------

    /**
     * Initializes the Debugger using the value from the AndroidManifest.xml file.
     *
     * @param context The application context
     */
    public static void init(Context context)
    {
        mContext = context.getApplicationContext();
        // -1 marks "not yet initialised", so only the first init call reads the manifest.
        if (mDebugLevel == -1) {
            try {
                PackageManager manager = context.getPackageManager();
                ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null) {
                    // Bundle.getInt returns 0 when the key is absent. That leaves only ASSERT
                    // enabled, not -1.
                    mDebugLevel = info.metaData.getInt(KEY);
                }
                else {
                    Log.e(TAG, "Please set the value for the " + KEY + " in the AndroidManifest.xml to properly use LogCat.");
                }
            }
            catch (PackageManager.NameNotFoundException exception) {
                Log.e(TAG, "Please set the value for the " + KEY + " in the AndroidManifest.xml to properly use LogCat.");
            }
        }
    }

    public static void hr() { verbose("-----------------------------------------------------------"); }

    /**
     * Prints a message of the verbose log level
     *
     * @param messageParts The objects to print
     */
    public static void verbose(Object... messageParts)
    {
        print(DebugLevel.VERBOSE, messageParts);
    }

    /**
     * Prints a message of the debug log level
     *
     * @param messageParts The objects to print
     */
    public static void debug(Object... messageParts)
    {
        print(DebugLevel.DEBUG, messageParts);
    }

    /**
     * Prints a message of the info log level
     *
     * @param messageParts The objects to print
     */
    public static void info(Object... messageParts)
    {
        print(DebugLevel.INFO, messageParts);
    }

    /**
     * Prints a message of the warning log level
     *
     * @param messageParts The objects to print
     */
    public static void warning(Object... messageParts)
    {
        print(DebugLevel.WARNING, messageParts);
    }

    /**
     * Prints a message of the error log level
     *
     * @param messageParts The objects to print
     */
    public static void error(Object... messageParts)
    {
        print(DebugLevel.ERROR, messageParts);
    }

    private static void print(DebugLevel level, Object... messageParts)
    {
        // BUILD MESSAGE
        StringBuilder builder = new StringBuilder();
        // Each part is followed by one space, so every message ends with a trailing space. No
        // parts gives an empty-content entry.
        for (Object part: messageParts) {
            builder.append(Stringer.on(part));
            builder.append(" ");
        }
        LogCatEntry entry = new LogCatEntry(level, builder.toString());
        // Every entry is stored whatever the debug level, so the in-memory history includes
        // messages that were filtered out of logcat.
        Storage.put(entry);
        if (mContext != null)
            LogCatNotificationReceiver.trigger(mContext, entry);

        // PRINT
        if (isDebugValue(entry.level))
        {
            switch(entry.level)
            {
                case ASSERT:    Log.println(Log.ASSERT, TAG, entry.message); break;
                case ERROR:     Log.e(TAG, entry.message); break;
                case WARNING:   Log.w(TAG, entry.message); break;
                case VERBOSE:   Log.v(TAG, entry.message); break;
                case DEBUG:     Log.d(TAG, entry.message); break;
                case INFO:      Log.i(TAG, entry.message); break;
            }
        }
        // FIND BROKEN STUFF
        else if (entry.level == DebugLevel.ABSOLUTE) {
            // ABSOLUTE still reaches logcat when the configured level filters it out, including
            // before init, while the level is still -1.
            Log.e(TAG, entry.message);
        }
    }

    /**
     * Before init, mDebugLevel is -1, so this is false for every level. With the manifest value 7,
     * every level passes.
     */
    public static boolean isDebugValue(DebugLevel level)
    {
        return level.toInteger() <= mDebugLevel;
    }
    // endregion

}
