/*
 * Checks MapShape against the app's real resources under Robolectric. loadShapes reads the
 * province outlines, the towns array gives each item's fields and neighbour list, and setRegions,
 * setCountries and rebuild attach game data to the loaded outlines. Each test builds its own
 * MapShape and calls loadShapes first, because findShape and the hit tests work on the loaded
 * outlines. The third test shows the order the store expects: regions and countries are set before
 * rebuild, and resetShapes restores border points that drawing has moved.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.mapview.BorderPoint;
import app.mapview.Country;
import app.mapview.LocationRef;
import app.mapview.MapBorder;
import app.mapview.NeighborLink;
import app.mapview.Territory;
import app.mapview.MapRegion;
import app.mapview.TerritoryShape;
import app.mapview.TextLabel;

@RunWith(RobolectricTestRunner.class)
public class MapShapeTest {

    /**
     * Resources of the Robolectric application, so the tests read the same resource arrays the app
     * ships.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Only the id, the code and the neighbour string vary. The code fills both text fields of the
     * LocationRef, and every other constructor argument is fixed so regions differ only in these
     * three.
     */
    private static MapRegion region(long id, String code, String neighbors) {
        return new MapRegion(new LocationRef(id, code, code), code, 1, 400, 800, "", 1, 0, 1, 1,
                0, 0, 0, 0, 0, 0, 0, neighbors, 0);
    }

    @Test
    public void theOutlinesAreReadFromTheResourcesAndPlaceTheLabels() {
        MapShape store = new MapShape();
        store.loadShapes(res);

        // Fifteen outlines, the same count as the town items checked in the next test.
        assertEquals(15, store.getShapes().size());
        TerritoryShape sea = store.findShape("T_OC01");
        assertEquals(MapShape.OCEAN, sea.getKind());
        // The ocean outline is a flat x,y list of four corners: a 1000 by 700 rectangle with one
        // corner at the origin.
        assertArrayEquals(new float[]{0, 0, 1000, 0, 1000, 700, 0, 700}, sea.getPoints(), 0f);
        assertEquals(MapShape.LAND, store.findShape("L_GR04").getKind());
        // Five points in L_MR01's first border, one more than a rectangle, fits the cut-off corner
        // tested in the third test.
        assertEquals(5, ((MapBorder) store.findShape("L_MR01").getBorders().get(0)).coordinates.size());

        TextLabel label = new TextLabel(RuntimeEnvironment.getApplication(), "L_TD05", "", "");
        // prepare places the label from the L_TD05 outline; (525, 425) is also the point the third
        // test hits inside L_TD05.
        label.prepare("L_TD05", 0, 1);
        assertEquals(525f, label.x, 0f);
        assertEquals(425f, label.y, 0f);
    }

    @Test
    public void everyTownItemHasItsOutlineAndNeighboursThatNameItBack() {
        // Each entry of this array is the resource id of another typed array that describes one
        // town.
        TypedArray towns = res.obtainTypedArray(R.array.towns);
        MapShape store = new MapShape();
        store.loadShapes(res);
        HashMap<String, List<String>> neighbors = new HashMap<>();
        for (int i = 0; i < towns.length(); i++) {
            TypedArray item = res.obtainTypedArray(towns.getResourceId(i, 0));
            // At least 18 entries, so indices 0, 9, 10 and 17 read below are all in range.
            assertTrue(item.length() >= 18);
            String code = item.getString(0);
            // MapLoader calls equals on these; an empty item must read as "", not null.
            assertEquals("", item.getString(9));
            assertEquals("", item.getString(17));
            // Only T_OC01 is ocean; every other town code must have a land outline.
            assertEquals(code.equals("T_OC01") ? MapShape.OCEAN : MapShape.LAND, store.findShape(code).getKind());
            // Index 10 holds neighbour codes separated by ';'. An empty string splits to one empty
            // element, which the symmetry check lets through.
            neighbors.put(code, Arrays.asList(item.getString(10).split(";")));
            // Each obtained TypedArray is recycled once read, as the Android API asks.
            item.recycle();
        }
        // A repeated code would overwrite its map entry, so a count of 15 also shows the codes are
        // distinct.
        assertEquals(15, neighbors.size());
        for (String code : neighbors.keySet()) {
            for (String other : neighbors.get(code)) {
                // Neighbours must name each other back: if A lists B, B must list A. The message
                // names the failing pair.
                assertTrue(code + " > " + other, other.isEmpty() || neighbors.get(other).contains(code));
            }
        }
        // Two pairs are checked by name, because the symmetry loop would also pass if neither side
        // listed the other.
        assertTrue(neighbors.get("L_TD02").contains("L_GR01"));
        assertTrue(neighbors.get("L_TD07").contains("L_MR02"));
    }

    @Test
    public void rebuildGivesTheShapesTheirRegionsAndAPointHitsTheProvinceHoldingIt() {
        MapShape store = new MapShape();
        store.loadShapes(res);
        MapRegion td05 = region(5, "L_TD05", "L_TD04");
        // The region gets a neighbour both ways: L_TD04 in its neighbour string, and a
        // NeighborLink with value 110 added to its link list.
        td05.getLinks().add(new NeighborLink(new LocationRef(4, "L_TD04", "L_TD04"), 110));
        ArrayList regions = new ArrayList(Arrays.asList(td05, region(12, "L_MR01", "")));
        Territory chad = new Territory(new Country(1, "L_TD", "Chad", 0, ""), 3, "", 0, "L_GR;L_MR", "L_TD01");
        ArrayList countries = new ArrayList(Arrays.asList(chad));
        store.setRegions(regions);
        store.setCountries(countries);
        store.rebuild(2);
        // A second rebuild must leave the same assignments in place, which the asserts below
        // check.
        store.rebuild(4);

        assertSame(chad, store.findCountry("L_TD"));
        TerritoryShape shape = store.findShape("L_TD05");
        // After rebuild the shape carries the MapRegion with the same code, here id 5.
        assertEquals(5, shape.getInfo().getId());
        assertEquals("L_TD04", ((NeighborLink) shape.getNeighbors().get(0)).getTarget().getCode());
        // A shape with no matching region, like the ocean, still has an info object, with id 0.
        assertEquals(0, store.findShape("T_OC01").getInfo().getId());

        // hitTest gives the region's id for a point inside the outline and 0 for one outside, here
        // (600, 425).
        assertEquals(5, shape.hitTest(1, 525, 425));
        assertEquals(0, shape.hitTest(1, 600, 425));
        // L_MR01's north-west corner is cut off: inside its box, outside the province.
        TerritoryShape mr01 = store.findShape("L_MR01");
        // containsPoint answers for the box around the drawn points, so it says yes here while
        // hitTest, which follows the outline, returns 0.
        assertTrue(mr01.containsPoint(160, 210));
        assertEquals(0, mr01.hitTest(1, 160, 210));
        assertEquals(12, mr01.hitTest(1, 300, 300));

        // Drawn points move with the view; resetShapes puts them back on the map.
        for (Object p : ((MapBorder) shape.getBorders().get(0)).coordinates) {
            ((BorderPoint) p).x += 1000;
        }
        // Moving every drawn point 1000 to the right moves the box away from (525, 425).
        assertFalse(shape.containsPoint(525, 425));
        // resetShapes puts the map coordinates back, so the first hit returns id 5 again.
        store.resetShapes();
        assertEquals(5, shape.hitTest(1, 525, 425));
    }
}
