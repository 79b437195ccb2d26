package app.mapview;

/**
 * Lazily created process-wide singleton wrapping a size-bounded LRU cache of BitmapHolder values.
 */
public class BitmapCache {
    private static BitmapCache instance = null;
    private q.f_2 lruCache;

    /**
     * Unsynchronized lazy init, so the first call should come from a single thread.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
            instance.createCache();
        }
        return instance;
    }

    private void createCache() {
        // capacity is counted in bitmap bytes (6 MB)
        lruCache = new q.f_2<String, BitmapHolder>(6144 * 1024) {
            @Override
            protected void b(boolean evicted, String key, BitmapHolder oldValue, BitmapHolder newValue) {
                super.b(evicted, key, oldValue, newValue);
                oldValue.setCached(false);
            }

            @Override
            protected int g(String key, BitmapHolder value) {
                // Entry size is the bitmap byte count, so the capacity is a byte budget.
                return value.getBitmap().getByteCount();
            }
        };
    }

    public void putBitmap(String key, BitmapHolder bitmap) {
        try {
            // Existing keys are kept; a second put with the same key is ignored.
            if (getBitmap(key) == null) {
                bitmap.setCached(true);
                lruCache.e(key, bitmap);
            }
        }
        catch (Exception ex) {}
    }

    public void clearCache() {
        try {
            lruCache.c();
        }
        catch (Exception ex) {}
    }

    public BitmapHolder getBitmap(String key) {
        return (BitmapHolder)lruCache.d(key);
    }
}
