/*
 * Keeps drawables in memory by key and records membership on each drawable through setCached.
 * Callers get the one instance from getInstance, which builds the cache on first use; putBitmap,
 * getBitmap and clearCache then act on that cache.
 */
package app.mapview;

import android.util.LruCache;

/**
 * Lazily created process-wide singleton wrapping a size-bounded LRU cache of CachedBitmapDrawable values.
 */
public class BitmapCache {
    private static BitmapCache instance = null;
    private LruCache lruCache;

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
            instance.createCache();
        }
        return instance;
    }

    private void createCache() {
        // capacity is counted in bitmap bytes (6 MB)
        lruCache = new LruCache<String, CachedBitmapDrawable>(6144 * 1024) {
            // Runs on eviction, explicit removal and replacement alike, including each entry
            // dropped by evictAll in clearCache, so a drawable leaving the cache is marked
            // uncached.
            @Override
            protected void entryRemoved(boolean evicted, String key, CachedBitmapDrawable oldValue, CachedBitmapDrawable newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                oldValue.setCached(false);
            }

            // Weighing by byte count means six bitmaps of 1,048,576 bytes exactly fill the
            // 6,291,456-byte budget, and a seventh put evicts the least recently used one.
            @Override
            protected int sizeOf(String key, CachedBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public void putBitmap(String key, CachedBitmapDrawable bitmap) {
        try {
            // An existing entry for the key is kept and only its recency is refreshed by the get;
            // the new drawable is neither stored nor marked cached. Any exception is swallowed.
            if (getBitmap(key) == null) {
                bitmap.setCached(true);
                lruCache.put(key, bitmap);
            }
        }
        catch (Exception ex) {}
    }

    public void clearCache() {
        try {
            lruCache.evictAll();
        }
        catch (Exception ex) {}
    }

    public CachedBitmapDrawable getBitmap(String key) {
        return (CachedBitmapDrawable)lruCache.get(key);
    }
}
