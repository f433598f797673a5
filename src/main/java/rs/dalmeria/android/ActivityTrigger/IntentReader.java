/*
 * Static readers for typed extras on the Intent that started an activity. Each key object is
 * turned into a string with toString, so keys match those written by Trigger.put. The numeric
 * readers return the given default when the extra is absent, and that default is unboxed, so it
 * must not be null.
 */
package rs.dalmeria.android.ActivityTrigger;

import android.app.Activity;

import java.io.Serializable;

public class IntentReader {

    public static Serializable getSerializable(Activity activity, Object key) {
        return activity.getIntent().getSerializableExtra(key.toString());
    }

    public static Integer getInteger(Activity activity, Object key, Integer defaultValue) {
        return activity.getIntent().getIntExtra(key.toString(), defaultValue);
    }

    public static Float getFloat(Activity activity, Object key, Float defaultValue) {
        return activity.getIntent().getFloatExtra(key.toString(), defaultValue);
    }

    public static Double getDouble(Activity activity, Object key, Double defaultValue) {
        return activity.getIntent().getDoubleExtra(key.toString(), defaultValue);
    }

    public static String getString(Activity activity, Object key, String defaultValue) {
        String result = activity.getIntent().getStringExtra(key.toString());

        // getStringExtra gives null both for a missing key and for a stored null, so either case
        // yields defaultValue.
        return result == null ? defaultValue : result;
    }
}
