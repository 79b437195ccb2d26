/*
 * Wraps the context's default SharedPreferences with typed getters and setters, and names as
 * constants the keys the screens store under. Each setter opens its own editor and calls apply, so
 * the new value is visible to the next read at once while the disk write runs in the background. A
 * key must be read with the type it was written with: setValue, putLong, getValue and getLong use
 * longs, putInt and getInt ints, putFloat and getFloat floats.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's stored settings, on the default shared preferences. A whole number that was
 * never stored reads as -1, a decimal one as 0.
 */
public class Preferences {

    // start and ads
    public static final String KEY_STARTED = "started";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_MODE = "mode";
    public static final String PAGE_ID = "page_id";
    public static final String DB_VERSION_KEY = "db_version";
    public static final String DEBUG_CONFIDENCE = "debug_confidence";

    // settings screen (the keys of res/xml/preferences_top.xml); the map reads three of them
    public static final String KEY_PRIMARY = "pref_primary";
    public static final String KEY_SECONDARY = "pref_secondary";
    public static final String KEY_TERTIARY = "pref_tertiary";
    public static final String KEY_QUATERNARY = "pref_quaternary";
    public static final String KEY_QUINARY = "pref_quinary";
    public static final String KEY_CHECK = "pref_check";
    /**
     * KEY_A, KEY_B and KEY_C are the same strings as KEY_SECONDARY, KEY_TERTIARY and
     * KEY_QUATERNARY, so a value written under one name is read back under the other.
     */
    public static final String KEY_A = KEY_SECONDARY;
    public static final String KEY_B = KEY_TERTIARY;
    public static final String KEY_C = KEY_QUATERNARY;

    // map screen
    public static final String KEY_ZOOM = "map_zoom";
    public static final String KEY_INIT_STATE = "map_init_state";
    public static final String KEY_COUNTRY_ID = "map_country_id";
    public static final String KEY_PROVINCE_ID = "map_province_id";
    public static final String KEY_TURN_ID = "map_turn_id";
    public static final String KEY_SELECTION_TYPE = "map_selection_type";
    public static final String KEY_STATUS_MAP = "map_status";
    public static final String KEY_CONFIGURE_SET_TYPE = "map_configure_set_type";
    public static final String KEY_SELECTED_CODE = "map_selected_code";
    public static final String KEY_POLYGON_STATUS = "map_polygon_status";
    public static final String KEY_OFFSET_X = "map_offset_x";
    public static final String KEY_OFFSET_Y = "map_offset_y";
    public static final String KEY_ROTATION_X = "map_rotation_x";
    public static final String KEY_ROTATION_Y = "map_rotation_y";
    public static final String KEY_GAME_ID = "map_game_id";
    public static final String KEY_MODE_MAP_SHOW = "map_mode_map_show";
    public static final String KEY_MODE_FLAG_SHOW = "map_mode_flag_show";

    // map editor
    public static final String KEY_MAP_ID = "edit_map_id";
    public static final String KEY_NAME = "edit_name";
    public static final String KEY_CODE = "edit_code";
    public static final String KEY_COLOR = "edit_color";
    public static final String KEY_PAGE_ID = "edit_page_id";
    public static final String KEY_SELECTED_PAGE_ID = "edit_selected_page_id";
    public static final String KEY_COLORS = "edit_colors";
    public static final String KEY_TECH_ID = "edit_tech_id";

    // country list
    public static final String KEY_SORT_ORDER = "list_sort_order";
    public static final String KEY_SEARCH_TEXT = "list_search_text";
    public static final String KEY_SEARCH_MODE = "list_search_mode";
    public static final String KEY_SAVED_POSITION_A = "list_saved_position_a";
    public static final String KEY_SAVED_POSITION_B = "list_saved_position_b";
    public static final String KEY_SAVED_POSITION_C = "list_saved_position_c";
    public static final String KEY_SORT_OPTION = "list_sort_option";
    public static final String KEY_CATEGORY_OPTION = "list_category_option";

    // province list
    public static final String PROVINCE_SEARCH_QUERY = "province_search_query";
    public static final String PROVINCE_SEARCH_MODE = "province_search_mode";
    public static final String PROVINCE_LIST_POSITION = "province_list_position";
    public static final String PROVINCE_INDEX = "province_index";
    public static final String PROVINCE_INDEX2 = "province_index2";
    public static final String PROVINCE_SORT_MODE = "province_sort_mode";
    public static final String PROVINCE_GROUP_ID = "province_group_id";

    // games list and record editor
    public static final String KEY_FILTER = "entry_filter";
    public static final String KEY_SORT_MODE = "entry_sort_mode";
    public static final String KEY_SCROLL_POSITION = "entry_scroll_position";
    public static final String KEY_RECORD_ID = "record_id";
    public static final String KEY_RECORD_NAME = "record_name";
    public static final String KEY_RECORD_TYPE = "record_type";
    public static final String KEY_RECORD_LEVEL = "record_level";
    public static final String KEY_SELECTED_IDS = "record_selected_ids";

    // province name editor
    public static final String KEY_ENTRY_ID = "entry_id";
    public static final String KEY_NOTE = "entry_note";

    /**
     * Set once in the constructor; every method reads or writes this one store, so two Preferences
     * built on the same application see the same values.
     */
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A stored flag value; 0 when none is stored. */
    public long getValue(String key) {
        // Reads with getLong, so the key must hold a long, as setValue and putLong write it.
        // Unlike getLong below, the default here is 0, so a stored 0 and a missing key look the
        // same.
        return prefs.getLong(key, 0);
    }

    public void setValue(String key, int value) {
        // The int is widened and stored as a long, so getValue or getLong read it back; getInt on
        // the same key would throw ClassCastException, since SharedPreferences does not convert
        // between types.
        prefs.edit().putLong(key, value).apply();
    }

    public void setStarted(boolean started) {
        // Stored as a boolean under KEY_STARTED, so only a boolean read can fetch it; getInt or
        // getLong on that key would throw.
        prefs.edit().putBoolean(KEY_STARTED, started).apply();
    }

    public int getInt(String key) {
        // -1 marks a missing key, so a stored -1 cannot be told apart from no value at all; for
        // example, an int key never written returns -1.
        return prefs.getInt(key, -1);
    }

    public long getLong(String key) {
        // The same -1 default as getInt, for keys written with putLong or setValue.
        return prefs.getLong(key, -1);
    }

    /** A missing float reads as 0 (the map's view state before it is first saved). */
    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public String getString(String key, String defaultValue) {
        // defaultValue comes back only when the key is missing; an empty stored string is returned
        // as it is.
        return prefs.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // Written as an int, so it must be read with getInt and not getValue or getLong.
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        // Read back only through getFloat; getInt or getLong on this key would throw.
        prefs.edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value) {
        // A null value removes the key, after which getString returns the caller's default.
        prefs.edit().putString(key, value).apply();
    }
}
