package app.mapview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap kept in BitmapCache; the cache marks it while it holds it.
 */
public class CachedBitmapDrawable extends BitmapDrawable {
    private boolean cached = false;

    public CachedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Changes only the flag. The bitmap stays the one given to the constructor.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
