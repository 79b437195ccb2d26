package app.gallery.image;

import android.graphics.Bitmap;

/**
 * A bitmap paired with an index.
 **/
public class MapIcon {
    /**
     * The index is stored as given, with no range check, and the bitmap may be null.
     */
    public int index;
    public Bitmap icon;

    public MapIcon(int index, Bitmap icon) {
        this.index = index;
        this.icon = icon;
    }
}
