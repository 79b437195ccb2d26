/*
 * Checks the country and province resource arrays that the database is built from. The read helper
 * keeps, for each entry, the strings at the indexes asked for, keyed by the code at index 0, and
 * fails on any that are missing. Country entries must also have a resource at index 5 and the
 * value 1 at index 10. The test then checks colours, names, drawables, neighbours and province
 * links between the two maps.
 */
package caltazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;
import eu.valriza.game.caltazo.R;

/**
 * The resource arrays the database is built from hold every entry the seed and the update read,
 * and their codes meet.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

    /**
     * Each top-level item is itself a typed array. Its values land in a 16-slot array at their own
     * indexes, so index 4 stays index 4, and an entry with a repeated code replaces the earlier
     * one.
     */
    private static Map<String, String[]> read(Resources res, int arrayId, int... indexes) {
        Map<String, String[]> items = new HashMap<>();
        TypedArray array = res.obtainTypedArray(arrayId);
        for (int i = 0; i < array.length(); i++) {
            TypedArray item = res.obtainTypedArray(array.getResourceId(i, 0));
            String[] values = new String[16];
            for (int index : indexes) {
                values[index] = item.getString(index);
                // The message names the entry's code and the missing index.
                assertNotNull(item.getString(0) + " entry " + index, values[index]);
            }
            // Country entries only: the resource at index 5 must exist and the integer at index 10
            // must be 1.
            if (arrayId == R.array.country_array) {
                assertNotEquals(item.getString(0), 0, item.getResourceId(5, 0));
                assertEquals(1, item.getInt(10, 0));
            }
            items.put(values[0], values);
            item.recycle();
        }
        array.recycle();
        return items;
    }

    @Test
    public void countriesAndProvincesMeet() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        Map<String, String[]> countries = read(res, R.array.country_array, 0, 2, 7, 8, 9, 11, 12, 13);
        Map<String, String[]> provinces = read(res, R.array.province_array, 0, 2, 3, 4, 13, 14);

        for (String code : new String[]{"L_TD", "L_GR", "L_LX"}) {
            assertTrue(code, countries.containsKey(code));
        }
        for (String code : new String[]{"L_TD01", "L_TD04", "L_TD05", "L_TD07", "L_GR04"}) {
            assertTrue(code, provinces.containsKey(code));
        }
        for (String[] country : countries.values()) {
            // Only six upper-case hex digits pass, so "#1A2B3C" passes and "#1a2b3c" or "#ABC"
            // fail.
            assertTrue(country[2], country[2].matches("#[0-9A-F]{6}"));
            Color.parseColor(country[2]);
            // Index 9 names a string resource that must resolve to a non-empty text.
            assertNotEquals(country[9], "", AppUtils.getResourceString(context, country[9]));
            // Index 11 must name a drawable in the app's package.
            assertNotEquals(country[11], 0, res.getIdentifier(country[11], "drawable", context.getPackageName()));
            // Neighbours at index 7 are separated by semicolons. An empty part is allowed, because
            // an empty field splits into a single "".
            for (String neighbour : country[7].split(";")) {
                assertTrue(country[0] + " neighbour " + neighbour, neighbour.isEmpty() || countries.containsKey(neighbour));
            }
            // The provinces named at indexes 8 and 12 may be empty; otherwise they must exist and
            // list this country at their index 4.
            for (String province : new String[]{country[8], country[12]}) {
                assertTrue(country[0] + " province " + province, province.isEmpty()
                        || (provinces.containsKey(province) && provinces.get(province)[4].equals(country[0])));
            }
        }
        // The reverse link: every province's country at index 4 must exist.
        for (String[] province : provinces.values()) {
            assertTrue(province[0], countries.containsKey(province[4]));
        }
    }
}
