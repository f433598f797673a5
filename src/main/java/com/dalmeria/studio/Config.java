/*
 * Reads resource values by id and converts them to boolean, int or String; getBool and getInt work
 * on top of the raw resource lookup.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.util.TypedValue;

/**
 * Typed settings read from the app's resources.
 */
public class Config {

    public static boolean getBool(int resId, Context context) {
        // parseBoolean gives true only for the text "true" in any case; any other text gives
        // false.
        return Boolean.parseBoolean(getString(resId, context));
    }

    /**
     * Reads an integer resource, or a string resource holding a number.
     */
    public static int getInt(int resId, Context context) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        // Integer, boolean and color resources fall in this type range and carry their value in
        // data; a string resource such as "42" falls through to be parsed.
        if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return Integer.parseInt(value.coerceToString().toString().trim());
    }

    public static String getString(int resId, Context context) {
        return context.getString(resId);
    }
}
