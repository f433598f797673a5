/*
 * Keeps values and their expiry times (in milliseconds) in two static maps that share keys. get
 * drops an expired entry only when it is next asked for, and put replaces both, so a key put again
 * without seconds also loses its earlier expiry.
 */
package com.dalmeria.studio;

import java.util.HashMap;

/**
 * A static in-memory cache of objects by key, e.g. downloaded drawables by URL.
 */
public class Cache {

    private static final HashMap<String, Object> mValues = new HashMap<>();
    private static final HashMap<String, Long> mExpiries = new HashMap<>();

    /**
     * @return the cached object, or null when there is none or it has expired
     */
    public static synchronized Object get(String key) {
        Long expiry = mExpiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            mValues.remove(key);
            mExpiries.remove(key);
        }
        return mValues.get(key);
    }

    /**
     * @param seconds how long the object stays cached; null: until the app ends
     */
    public static synchronized void put(String key, Object value, Integer seconds) {
        mValues.put(key, value);
        if (seconds != null) {
            // For example, 60 seconds stores now + 60000 ms; the long multiplier keeps a large
            // number of seconds from overflowing int.
            mExpiries.put(key, System.currentTimeMillis() + seconds * 1000L);
        } else {
            mExpiries.remove(key);
        }
    }
}
