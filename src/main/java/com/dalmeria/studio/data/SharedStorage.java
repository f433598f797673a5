/*
 * Reads and writes single values of the app-wide default preferences, looking them up from the
 * given context on every call. Each put overload opens its own editor and commits at once, and the
 * typed getters return the caller's default, which may be null, when the key is absent.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed values kept in the app's default shared preferences.
 */
public class SharedStorage {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void put(Context context, String key, String value) {
        // commit() writes synchronously on the calling thread, and its success result is not
        // passed on.
        preferences(context).edit().putString(key, value).commit();
    }

    public static void put(Context context, String key, Boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void put(Context context, String key, Integer value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    public static void put(Context context, String key, Float value) {
        preferences(context).edit().putFloat(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        // contains() decides the result, so a missing key yields defaultValue itself, null
        // included, and the false handed to the primitive getter is never returned for it; getInt
        // and getFloat work the same way.
        return preferences(context).contains(key) ? preferences(context).getBoolean(key, false) : defaultValue;
    }

    public static Integer getInt(Context context, String key, Integer defaultValue) {
        return preferences(context).contains(key) ? preferences(context).getInt(key, 0) : defaultValue;
    }

    public static Float getFloat(Context context, String key, Float defaultValue) {
        return preferences(context).contains(key) ? preferences(context).getFloat(key, 0) : defaultValue;
    }

    /**
     * Removes all the keys in one edit.
     */
    public static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }
}
