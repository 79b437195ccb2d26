/*
 * Describes one element of the map screen by id, group, label, level, position, size, three
 * bitmaps and an enabled flag. It also gathers the integer codes the screen uses for levels,
 * modes, panels, button groups, click codes and tutorial steps. Many codes share values across
 * groups; for example, 2 is LEVEL_PANEL, LEVEL_REGION, SUB_A and ZOOM_OUT. A code therefore only
 * means something within its own group. All codes are public static but not final, and currentMode
 * is one static value shared by every caller.
 */
package app.gallery.image;

import android.graphics.Bitmap;

import app.util.AppUtils;

public class ProvinceData {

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
     * Shared by every instance and caller. It starts at 0, which matches none of the map or flag
     * mode codes below.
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

    /**
     * Display levels of the map screen. MapView shows a bar, button row, badge or list while its
     * level is above the map (or flag) display mode; MapFragment cycles the modes through them.
     */
    public static int LEVEL_NATION = 1;
    /**
     * LEVEL_PANEL and LEVEL_REGION are both 2, and LEVEL_TOWN and LEVEL_ROUTE are both 3, so a
     * level value alone cannot tell these pairs apart.
     */
    public static int LEVEL_PANEL = 2;
    public static int LEVEL_TOWN = 3;
    public static int LEVEL_REGION = 2;
    public static int LEVEL_ROUTE = 3;
    public static int LEVEL_CITY = 4;
    /** Buttons always shown (A), shown with the turn results (B), shown during a tutorial (C). */
    public static int LEVEL_PANEL_A = 11;
    public static int LEVEL_PANEL_B = 12;
    /**
     * Panel C is 10, below A and B, and all three exceed every map and flag mode value.
     */
    public static int LEVEL_PANEL_C = 10;

    /**
     * These aliases copy the values when the class initialises. Because the fields are not final,
     * assigning a new value to LEVEL_NATION later would leave MAP_MODE_DEFAULT at 1.
     */
    public static int MAP_MODE_DEFAULT = LEVEL_NATION;
    public static int MAP_MODE_SECOND = LEVEL_PANEL;
    public static int MAP_MODE_THIRD = LEVEL_TOWN;
    /**
     * The default flag mode is the literal 1 rather than an alias, though it equals LEVEL_NATION.
     */
    public static int FLAG_MODE_DEFAULT = 1;
    public static int FLAG_MODE_SECOND = LEVEL_REGION;
    public static int FLAG_MODE_THIRD = LEVEL_ROUTE;
    public static int FLAG_MODE_FOURTH = LEVEL_CITY;

    /** Panel of the turn results: none, while the turn runs (A), after it (B). */
    public static int SUB_DEFAULT = 1;
    public static int SUB_A = 2;
    public static int SUB_B = 3;
    /**
     * AFTER_LOAD and AFTER_REFRESH name the A and B panels (2 and 3), while HINT_PANEL is the
     * default, 1.
     */
    public static int AFTER_LOAD = SUB_A;
    public static int AFTER_REFRESH = SUB_B;
    public static int HINT_PANEL = SUB_DEFAULT;

    /** Groups of the map screen's buttons. */
    public static int GROUP_MAIN = 1;
    public static int GROUP_SIDE_A = 2;
    public static int GROUP_SIDE_B = 3;
    public static int GROUP_FLAG_A = 4;
    public static int GROUP_FLAG_B = 5;
    public static int GROUP_FLAG_C = 6;
    public static int GROUP_ALWAYS = 7;

    /** Conquest scopes: one province, a whole country, a country's range links. */
    public static int CONFIGURE_DEFAULT = 0;
    public static int CONFIGURE_SECOND = 1;
    public static int CONFIGURE_THIRD = 2;
    /**
     * The command names reuse the scope values 0, 1 and 2, so CMD_SET_LIST equals CONFIGURE_THIRD.
     */
    public static int CMD_SET_ONE = CONFIGURE_DEFAULT;
    public static int CMD_SET_TWO = CONFIGURE_SECOND;
    public static int CMD_SET_LIST = CONFIGURE_THIRD;

    /**
     * The map screen's buttons (their ids are the click codes MapView sends MapFragment) and the
     * pinch codes 1 and 2.
     */
    public static int ZOOM_IN = 1;
    public static int ZOOM_OUT = 2;
    /**
     * Click codes fall in bands: 11 to 14 for BUTTON_*, 21 to 26 for ROW_* and 31 to 35 for
     * SLOT_*.
     */
    public static int BUTTON_ONE = 11;
    public static int BUTTON_TWO = 12;
    public static int BUTTON_THREE = 13;
    /**
     * BUTTON_VIEW_C and SHOW_TRADE both resolve to 13, so that code matches either name.
     */
    public static int BUTTON_VIEW_C = BUTTON_THREE;
    public static int BUTTON_FOUR = 14;
    public static int ROW_STATUS = 21;
    public static int ROW_ICON_A = 22;
    public static int ROW_ICON_B = 23;
    public static int ROW_SUMMARY = 24;
    public static int ROW_YES = 25;
    public static int ROW_NO = 26;
    public static int SLOT_A = 31;
    public static int SLOT_B = 32;
    public static int SLOT_PREV = 33;
    public static int SLOT_NEXT = 34;
    public static int SLOT_HINT = 35;
    /**
     * Each name below takes its code from a band entry, so a handler comparing against SHOW_OWNER
     * or BUTTON_ONE sees the same 11.
     */
    public static int SHOW_OWNER = BUTTON_ONE;
    public static int SHOW_ALLIANCE = BUTTON_TWO;
    public static int SHOW_TRADE = BUTTON_THREE;
    public static int REFRESH = BUTTON_FOUR;
    public static int LOAD_GAME = ROW_STATUS;
    public static int SELECT_COUNTRY = ROW_ICON_A;
    public static int CYCLE_SET_TYPE = ROW_SUMMARY;
    public static int REMOVE_LEVEL = ROW_YES;
    public static int ADD_LEVEL = ROW_NO;
    public static int CYCLE_MAP_MODE = SLOT_A;
    public static int CYCLE_FLAG_MODE = SLOT_B;
    public static int REQUEST_HINT = SLOT_NEXT;
    /** The tutorial step in which a province is conquered. */
    public static int STEP_SELECT_PROVINCE = SLOT_HINT;

    /**
     * The constructor stores every argument as given, with no checks, so width, height or any
     * bitmap can be zero or null if the caller passes that.
     */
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

    /**
     * Identifies the element by its id alone.
     */
    @Override
    public String toString() {
        return "idx=" + AppUtils.intToString(id);
    }

}
