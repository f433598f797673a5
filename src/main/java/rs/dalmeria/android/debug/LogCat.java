/*
 * Static logging front end. Each call joins its arguments into one string, stores a LogCatEntry in
 * Storage, and writes to the Android log under the tag LogCat when the level's ordinal is at most
 * the level that init read from the manifest meta-data. Messages longer than 4000 characters are
 * split: the first part is logged and the rest is re-logged recursively with a <CONTINUED> prefix.
 * Before init, or without meta-data, the threshold stays -1, so only ABSOLUTE messages reach the
 * Android log, though every message is still stored.
 */
package rs.dalmeria.android.debug;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class LogCat {

    static private String KEY = "rs.dalmeria.android.debug"; //Do not modify this value

    /**
     * Longest chunk written in one call; a value of 0 would turn splitting off.
     */
    static private int MAX_LENGTH = 4000;
    static private int mDebugLevel = -1;
    static private String TAG = "LogCat";

    static public void init(Context context) {
        // Runs only while the level is unset, so a successful read is kept, while a run without
        // meta-data leaves -1 and lets a later call retry.
        if (mDebugLevel == -1) {
            try {
                // metaData is null when the manifest declares no meta-data at all.
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                // If the key itself is absent, getInt returns 0, which enables only ASSERT.
                if (metaData != null)
                    mDebugLevel = metaData.getInt(KEY);
                else
                    Log.e(TAG, "Please set the value for the " + KEY + " in the AndroidManifest.xml to properly use LogCat.");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Please set the value for the " + KEY + " in the AndroidManifest.xml to properly use LogCat.");
            }
        }
    }

    static public void hr() {
        LogCat.verbose("-----------------------------------------------------------");
    }

    static public void verbose(Object ...params) {
        LogCat.print(DebugLevel.VERBOSE, params);
    }

    static public void debug(Object ...params) {
        LogCat.print(DebugLevel.DEBUG, params);
    }

    static public void info(Object ...params) {
        LogCat.print(DebugLevel.INFO, params);
    }

    static public void warning(Object ...params) {
        LogCat.print(DebugLevel.WARNING, params);
    }

    static public void error(Object ...params) {
        LogCat.print(DebugLevel.ERROR, params);
    }

    static private void print(DebugLevel level, Object ...params) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Object param: params) {
            // Each argument's Stringer.on text is followed by a space, so a message always ends
            // with a trailing space.
            stringBuilder.append(Stringer.on(param) + " ");
        }

        String continuedString = null;
        String message = stringBuilder.toString();

        // A 9000-character message logs its first 4000 characters, then recurses on the remaining
        // 5000 with the prefix, and that part is split again the same way; each recursion stores
        // its own entry.
        if (MAX_LENGTH != 0 && message.length() > MAX_LENGTH) {
            continuedString = "<CONTINUED>: " + message.substring(MAX_LENGTH);
            message = message.substring(0, MAX_LENGTH);
        }

        LogCatEntry entry = new LogCatEntry(level, message);

        // The entry is stored before the level check, so Storage and LogCatOutputView keep entries
        // even when they are not printed.
        Storage.put(entry);

        // ABSOLUTE is printed here as an error only when the check above fails.
        if (LogCat.isDebugValue(entry.level)) {
            switch (entry.level) {
                case ASSERT:
                    android.util.Log.println(android.util.Log.ASSERT, TAG, message);
                    break;
                case ERROR:
                    android.util.Log.e(TAG, message);
                    break;
                case WARNING:
                    android.util.Log.w(TAG, message);
                    break;
                case INFO:
                    android.util.Log.i(TAG, message);
                    break;
                case DEBUG:
                    android.util.Log.d(TAG, message);
                    break;
                case VERBOSE:
                    android.util.Log.v(TAG, message);
                    break;
            }
        }

        else if (entry.level == DebugLevel.ABSOLUTE) {
            android.util.Log.e(TAG, entry.message);
        }

        if (continuedString != null) {
            LogCat.print(level, continuedString);
        }
    }

    /**
     * With mDebugLevel 3, ASSERT, ERROR, WARNING and INFO pass, while DEBUG (4) and VERBOSE (5) do
     * not.
     */
    static public boolean isDebugValue(DebugLevel level) {
        return level.toInteger() <= mDebugLevel;
    }

}
