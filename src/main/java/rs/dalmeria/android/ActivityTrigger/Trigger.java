/*
 * Builds an explicit Intent for one activity class and launches it from the given context. Each
 * put returns this, so calls chain, and each key is stored under key.toString() so IntentReader
 * can read it back with the same key object. Extras must be put before start.
 */
package rs.dalmeria.android.ActivityTrigger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class Trigger {


    private final Context mContext;
    private final Intent mIntent;

    public Trigger(Context context, Class<? extends Activity> intentClass) {
        mContext = context;
        mIntent = new Intent(mContext, intentClass);
    }

    public void start() {
        mContext.startActivity(mIntent);
    }

    public Trigger put(Object key, Serializable value) {
        mIntent.putExtra(key.toString(), value);

        return this;
    }

    /**
     * Integer, Float and Double are Serializable, so Java picks Intent's Serializable overload in
     * its first resolution phase, without unboxing.
     */
    public Trigger put(Object key, Integer value) {
        mIntent.putExtra(key.toString(), value);

        return this;
    }

    public Trigger put(Object key, Float value) {
        mIntent.putExtra(key.toString(), value);

        return this;
    }

    public Trigger put(Object key, Double value) {
        mIntent.putExtra(key.toString(), value);

        return this;
    }

    public Trigger put(Object key, String value) {
        mIntent.putExtra(key.toString(), value);

        return this;
    }
}
