/*
 * Small helpers that read nested typed-array resources into int pairs, choose between two strings,
 * and map single-bit offsets to continent label strings.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import eu.valriza.game.caltazo.R;

public abstract class ResourceUtils {

    // Reads a typed array of typed arrays into pairs of (int value, resource id).
    public static int[][] getResourceIntPairs(Context context, int array_id) {
        // A non-positive array id returns null before any resource is read.
        if (array_id <= 0) {
            return null;
        }
        int[][] res = null;
        TypedArray ta_items = null;
        try {
            int array_index = 0;
            TypedArray ta_element;
            Resources resources = context.getResources();
            ta_items = resources.obtainTypedArray(array_id);
            // One row of two ints per outer entry. Entries not reached because of an exception
            // keep their default zeros.
            res = new int[ta_items.length()][2];
            for (int i = 0; i < ta_items.length(); i++) {
                int code_index = 0;
                int resource_id = ta_items.getResourceId(i, 0);
                // A nested entry with no resource id gives 0 here; obtainTypedArray then throws,
                // and the catch releases the outer array and returns the partly filled one.
                ta_element = resources.obtainTypedArray(resource_id);
                // Each inner array gives an int at index 0 and a resource id at index 1. For
                // example, an inner array holding 3 followed by a drawable reference yields the
                // row {3, that drawable's id}.
                res[array_index][0] = ta_element.getInt(code_index, 0);
                code_index++;
                res[array_index][1] = ta_element.getResourceId(code_index, 0);
                array_index = array_index + 1;
                ta_element.recycle();
                code_index++;
            }
            ta_items.recycle();
        } catch (Exception ex) {
            if (ta_items != null) ta_items.recycle();
        }
        return res;
    }

    public static String chooseNonEmpty(String s1, String s2) {
        // s2 wins when non-empty, otherwise s1 is returned. A null s2 throws.
        return (!s2.equals("")) ? s2 : s1;
    }

    /**
     * Only key_function 0 changes the result. Then a non-empty key1 is looked up as a resource
     * string, and an empty key1 gives def_val. Any other key_function returns s2 unchanged.
     */
    public static String pickLabel(Context context, int key_function, String key1, String s2, String def_val) {
        String res = s2;
        if (key_function == 0) {
            if (!key1.equals("")) {
                res = AppUtils.getResourceString(context, key1);
            } else {
                res = def_val;
            }
        }
        return res;
    }

    /**
     * Only the single-bit values 1, 2, 4, 8, 16 and 32 map to labels. 0, a combination such as 3,
     * or any other value returns "".
     */
    public static String getFlagLabel(Context context, int offset) {
        String res = "";
        if (offset == 0) {
            return res;
        }
        if (offset == 1) {
            res = context.getResources().getString(R.string.continent_centre);
        } else if (offset == 2) {
            res = context.getResources().getString(R.string.continent_north);
        } else if (offset == 4) {
            res = context.getResources().getString(R.string.continent_south);
        } else if (offset == 8) {
            res = context.getResources().getString(R.string.continent_east);
        } else if (offset == 16) {
            res = context.getResources().getString(R.string.continent_west);
        } else if (offset == 32) {
            res = context.getResources().getString(R.string.continent_islands);
        }
        return res;
    }

}
