package app.gallery.image;

import android.graphics.Bitmap;

import app.util.AppUtils;

/**
 * Holds one province's id, group, label, level, bounds, three state images and an enabled flag.
 */
public class ProvinceData {

    /**
     * These static codes are non-final ints, so any code can reassign them at run time.
     */
    public static int TYPE_9 = 9;
    public static int TYPE_10 = 10;
    public static int TYPE_11 = 11;

    public static int TYPE_201 = 201;
    public static int TYPE_202 = 202;
    public static int TYPE_203 = 203;

    public static int TYPE_301 = 301;
    public static int TYPE_302 = 302;

    public static int TYPE_902 = 902;

    /**
     * Shared by every instance because it is static, so it is one value for the whole process.
     */
    public static int currentMode;

    public static int STATE_1 = 1;
    public static int STATE_2 = 2;

    public static int LEVEL_1 = 1;
    public static int LEVEL_2 = 2;
    public static int LEVEL_3 = 3;

    public static int ORDER_1 = 1;
    public static int ORDER_2 = 2;
    public static int ORDER_3 = 3;
    public static int ORDER_4 = 4;

    public static int STYLE_1 = 1;
    public static int STYLE_2 = 2;
    public static int STYLE_3 = 3;

    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static int FLAG_5 = 5;

    public static int ACTION_1 = 1;
    public static int ACTION_2 = 2;
    public static int ACTION_3 = 3;
    public static int ACTION_4 = 4;
    public static int ACTION_5 = 5;
    public static int ACTION_6 = 6;
    public static int ACTION_10 = 10;

    public static int EVENT_1 = 1;
    public static int EVENT_2 = 2;
    public static int EVENT_3 = 3;
    public static int EVENT_4 = 4;
    public static int EVENT_5 = 5;
    public static int EVENT_7 = 7;
    public static int EVENT_8 = 8;

    public int id;
    public int groupId;
    public String label;
    public int level;
    public float x;
    public float y;
    public float width;
    public float height;
    public Bitmap normalImage;
    public Bitmap hoverImage;
    public Bitmap pressedImage;
    public boolean enabled;

    /**
     * Every field is copied as passed; width, height and the bitmaps are not checked.
     */
    public ProvinceData(int id, int groupId, String label, int level, float x, float y,
                        float width, float height, Bitmap normalImage, Bitmap hoverImage, Bitmap pressedImage, boolean enabled) {
        this.id = id;
        this.groupId = groupId;
        this.label = label;
        this.level = level;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.normalImage = normalImage;
        this.hoverImage = hoverImage;
        this.pressedImage = pressedImage;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        String s = "";
        s += "idx=" + AppUtils.intToString(id);
        return s;
    }

}
