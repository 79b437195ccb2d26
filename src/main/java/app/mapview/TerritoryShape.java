package app.mapview;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;

import eu.valriza.game.caltazo.R;

/**
 * One polygon of the map: a province, or a sea or ocean area, with its code, kind (MapShape.LAND,
 * MapShape.OCEAN ...), drawing layer and outline.
 *
 * Outlines come from R.array.map_shapes (res/values/arrays.xml): each item is an array
 * [code, kind, layer, x0, y0, x1, y1, ...], the corners in map units (x to the right, y down), in
 * order around the polygon, which closes from the last corner back to the first. The outline is
 * kept as read (getPoints); its one MapBorder (getBorders) holds a BorderPoint per corner, where
 * the corner is drawn: at first the map units, moved by whoever pans and zooms, and put back by
 * reset(). containsPoint and hitTest work on the drawn points.
 */
public class TerritoryShape {
    private String code;
    private int kind;
    private int layer;
    private float[] points;
    private ArrayList borders = new ArrayList();
    private LocationRef info;
    private ArrayList neighbors = new ArrayList();
    private int state = 0;
    private int flags = 0;
    private int rendered = 0;
    private int value = 0;
    private ArrayList indexes = new ArrayList();

    public TerritoryShape(String code, int kind, int layer, float[] points) {
        this.code = code;
        this.kind = kind;
        this.layer = layer;
        this.points = points;
        // Until MapShape binds the shape to its region, it has no id.
        this.info = new LocationRef(0, code, code);
        ArrayList corners = new ArrayList();
        // Corners are read in pairs. An odd trailing value gets no corner, and an empty array
        // gives a border with no corners.
        for (int i = 0; i + 1 < points.length; i += 2) {
            corners.add(new BorderPoint(points[i], points[i + 1]));
        }
        borders.add(new MapBorder(corners));
        // One BorderIndex per MapBorder, so getBorderIndexes lines up with getBorders.
        indexes.add(indexOf(points));
    }

    /** The positions of the right-most, lowest, left-most and highest corners. */
    private static BorderIndex indexOf(float[] points) {
        // With no corners all four stay 0. Strict comparisons keep the earliest corner on ties.
        int first = 0, second = 0, third = 0, fourth = 0;
        for (int i = 0; 2 * i + 1 < points.length; i++) {
            if (points[2 * i] > points[2 * first]) first = i;
            if (points[2 * i + 1] > points[2 * second + 1]) second = i;
            if (points[2 * i] < points[2 * third]) third = i;
            if (points[2 * i + 1] < points[2 * fourth + 1]) fourth = i;
        }
        return new BorderIndex(first, second, third, fourth);
    }

    /** Reads every outline of R.array.map_shapes. */
    public static ArrayList readAll(Resources res) {
        ArrayList shapes = new ArrayList();
        TypedArray list = res.obtainTypedArray(R.array.map_shapes);
        for (int i = 0; i < list.length(); i++) {
            TypedArray item = res.obtainTypedArray(list.getResourceId(i, 0));
            // The first three entries are code, kind and layer. An item with fewer than three
            // entries makes a negative size and throws.
            float[] points = new float[item.length() - 3];
            for (int j = 0; j < points.length; j++) {
                points[j] = item.getFloat(j + 3, 0);
            }
            shapes.add(new TerritoryShape(item.getString(0), item.getInt(1, 0), item.getInt(2, 0), points));
            // Each nested TypedArray is recycled as soon as it is read, so only one is held at a
            // time.
            item.recycle();
        }
        list.recycle();
        return shapes;
    }

    public String getCode() {
        return code;
    }

    public int getKind() {
        return kind;
    }

    public int getLayer() {
        return layer;
    }

    /** The outline in map units: x0, y0, x1, y1, ... */
    public float[] getPoints() {
        return points;
    }

    /** MapBorder items whose coordinates are BorderPoints. */
    public ArrayList getBorders() {
        return borders;
    }

    /** The borders drawn when zoomed out: the same outline. */
    public ArrayList getOverviewBorders() {
        // This is the same list as getBorders, so moving one moves the other.
        return borders;
    }

    /** A BorderIndex for each of getBorders. */
    public ArrayList getBorderIndexes() {
        return indexes;
    }

    public ArrayList getOverviewIndexes() {
        return indexes;
    }

    /** 1 while the shape draws a region of the map (MapShape binds it), else 0. */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** 1 when the last frame drew some of the shape on the screen, else 0. */
    public void setRendered(int rendered) {
        this.rendered = rendered;
    }

    /** The region's value, shown with its name. */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** The middle and the size of the drawn outline's box. */
    public Center getCenter() {
        // Uses the drawn points, so the result follows every pan and zoom. Corners (2, 4), (10,
        // 4), (10, 8) give centre (6, 6), width 8 and height 4. With no corners the centre is 0
        // and the width and height overflow to negative infinity.
        ArrayList corners = ((MapBorder) borders.get(0)).coordinates;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < corners.size(); i++) {
            BorderPoint p = (BorderPoint) corners.get(i);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new Center((minX + maxX) / 2, (minY + maxY) / 2, maxX - minX, maxY - minY);
    }

    /** The outline's left and right edges in map units. */
    public Bounds getBounds() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // Uses map units from points, unlike getCenter. With no points, min stays Float.MAX_VALUE
        // and max stays -Float.MAX_VALUE.
        for (int i = 0; i < points.length; i += 2) {
            min = Math.min(min, points[i]);
            max = Math.max(max, points[i]);
        }
        return new Bounds(min, max);
    }

    /** The region the shape draws; its id is the province's id. */
    public LocationRef getInfo() {
        return info;
    }

    public void setInfo(LocationRef info) {
        this.info = info;
    }

    /** NeighborLink items to the shapes of neighbouring regions. */
    public ArrayList getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(ArrayList neighbors) {
        this.neighbors = neighbors;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Puts the drawn points back on the outline's map units. */
    public void reset() {
        ArrayList corners = ((MapBorder) borders.get(0)).coordinates;
        for (int i = 0; i < corners.size(); i++) {
            BorderPoint p = (BorderPoint) corners.get(i);
            // Corner i reads pair i of points. This holds because the constructor made one corner
            // per pair of the same array.
            p.x = points[2 * i];
            p.y = points[2 * i + 1];
        }
    }

    /** True when (x, y) lies within the drawn outline's bounding box. */
    public boolean containsPoint(float x, float y) {
        ArrayList corners = ((MapBorder) borders.get(0)).coordinates;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < corners.size(); i++) {
            BorderPoint p = (BorderPoint) corners.get(i);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // Tests only the bounding box, with inclusive edges, so a point in a concave notch counts
        // here, unlike in hitTest.
        return (x >= minX) && (x <= maxX) && (y >= minY) && (y <= maxY);
    }

    /**
     * The region's id when (x, y) lies inside the drawn outline (even-odd rule), else 0. Both zoom
     * levels draw the one outline.
     */
    public long hitTest(int level, float x, float y) {
        ArrayList corners = ((MapBorder) borders.get(0)).coordinates;
        boolean inside = false;
        // j starts at the last corner, so the first edge joins the last and first corners and the
        // outline closes.
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            BorderPoint a = (BorderPoint) corners.get(i);
            BorderPoint b = (BorderPoint) corners.get(j);
            // The first test passes only when the edge crosses the line at y, so b.y - a.y is
            // never 0 in the division; horizontal edges are skipped.
            if (((a.y > y) != (b.y > y)) && (x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x)) {
                inside = !inside;
            }
        }
        // A shape not yet bound has id 0, so it reports 0 whether or not the point is inside.
        return inside ? info.getId() : 0L;
    }

    public static class Center {
        public float x;
        public float y;
        public float width;
        public float height;

        public Center(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public static class Bounds {
        private float min;
        private float max;

        public Bounds(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public float getMin() {
            return min;
        }

        public float getMax() {
            return max;
        }
    }
}
