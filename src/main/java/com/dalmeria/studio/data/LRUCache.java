/*
 * Keeps one process-wide LruCache of drawables whose budget and entry sizes are both counted in
 * kilobytes, so eviction follows bitmap memory rather than the number of entries.
 */
package com.dalmeria.studio.data;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * One shared memory cache of drawables, bounded to an eighth of the heap (counted in KB of
 * bitmap data); the least recently used drawables are dropped first.
 */
public class LRUCache extends LruCache<String, Drawable> {

    private static LRUCache mInstance;

    private LRUCache() {
        // maxMemory / 1024 is the heap in KB, and / 8 takes an eighth of it: a 64 MB heap gives a
        // budget of 8192 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    public static synchronized LRUCache getInstance() {
        if (mInstance == null) {
            mInstance = new LRUCache();
        }
        return mInstance;
    }

    public void addDrawable(String key, Drawable drawable) {
        put(key, drawable);
    }

    @Override
    protected int sizeOf(String key, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A 100x100 ARGB_8888 bitmap takes 40000 bytes, which counts as 39 KB; the minimum of
            // 1 makes even tiny bitmaps count.
            return Math.max(1, ((BitmapDrawable) drawable).getBitmap().getByteCount() / 1024);
        }
        // Drawables that are not bitmaps, or have no bitmap, each count as 1 KB.
        return 1;
    }
}
