package app.mapview;

import android.content.Context;

import java.util.ArrayList;

/**
 * Turns the map's shapes (TerritoryShape) from map units into screen points: each frame puts
 * them back on their map units and moves, scales and moves them again, and then takes the drawn
 * extent of the map from the shape it is aligned to. Both zoom levels draw the one outline of a
 * shape.
 */
public class MapViewport {
    /** The shapes drawn, TerritoryShape items; MapView gives it the map's. */
    public ArrayList shapes = new ArrayList();

    private int screenWidth;
    private int screenHeight;
    private int zoom = 1;
    private int level = 0;
    private float minX = 0.0F;
    private float minY = 0.0F;
    private float maxX = 0.0F;
    private float maxY = 0.0F;

    public MapViewport(Context context, int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /** The map's size in map units: its extent until the first alignTo. */
    public void setSize(float width, float height) {
        minX = 0.0F;
        minY = 0.0F;
        maxX = width;
        maxY = height;
    }

    /** 1 for the detailed borders, 2 for the overview ones. */
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    /** How wide the map is drawn from the left edge of one shape to the right edge of another. */
    public float measure(TerritoryShape from, TerritoryShape to) {
        TerritoryShape.Center a = from.getCenter();
        TerritoryShape.Center b = to.getCenter();
        // Right edge of to minus left edge of from, both on the drawn points. From centred at x 10
        // with width 4 (left edge 8) and to centred at x 30 with width 6 (right edge 33) give 25.
        return (b.x + b.width / 2) - (a.x - a.width / 2);
    }

    /** The map unit drawn at a screen point with that translation, scale and scale centre. */
    public float screenToMap(float screen, float translate, float scale, float offset) {
        // Inverse of mapToScreen. With offset 5, scale 2 and translate 3, map unit 10 is drawn at
        // (10 - 5) * 2 + 5 + 3 = 18, and 18 maps back to 10. A scale of 0 divides by zero.
        return (screen - offset - translate) / scale + offset;
    }

    /** The screen point where a map unit is drawn with that translation, scale and scale centre. */
    public float mapToScreen(float map, float translate, float scale, float offset) {
        return (map - offset) * scale + offset + translate;
    }

    /** Puts every shape back on its map units, moved by (dx, dy). */
    public void shiftOrigin(int zoomLevel, float dx, float dy) {
        // applyScale and shift add onto the drawn points, so each frame starts again from map
        // units. Without this reset, moves and scales would pile up from frame to frame.
        for (int i = 0; i < shapes.size(); i++) {
            ((TerritoryShape) shapes.get(i)).reset();
        }
        shift(zoomLevel, dx, dy);
    }

    public void applyScale(int zoomLevel, float scale) {
        for (int i = 0; i < shapes.size(); i++) {
            ArrayList borders = borders((TerritoryShape) shapes.get(i), zoomLevel);
            for (int j = 0; j < borders.size(); j++) {
                ArrayList points = ((MapBorder) borders.get(j)).coordinates;
                for (int k = 0; k < points.size(); k++) {
                    BorderPoint p = (BorderPoint) points.get(k);
                    // Scales about (0, 0), not about a centre, so the order of applyScale and
                    // shift changes the result.
                    p.x *= scale;
                    p.y *= scale;
                }
            }
        }
    }

    public void shift(int zoomLevel, float dx, float dy) {
        for (int i = 0; i < shapes.size(); i++) {
            ArrayList borders = borders((TerritoryShape) shapes.get(i), zoomLevel);
            for (int j = 0; j < borders.size(); j++) {
                ArrayList points = ((MapBorder) borders.get(j)).coordinates;
                for (int k = 0; k < points.size(); k++) {
                    BorderPoint p = (BorderPoint) points.get(k);
                    p.x += dx;
                    p.y += dy;
                }
            }
        }
    }

    /** Takes the map's drawn extent from that shape (none: the extent stays). */
    public void alignTo(TerritoryShape shape) {
        if (shape != null) {
            TerritoryShape.Center c = shape.getCenter();
            // getCenter reads the drawn points, so this extent is in the current frame's screen
            // points, not map units.
            minX = c.x - c.width / 2;
            maxX = c.x + c.width / 2;
            minY = c.y - c.height / 2;
            maxY = c.y + c.height / 2;
        }
    }

    private static ArrayList borders(TerritoryShape shape, int zoomLevel) {
        // Any level but 2 uses the detailed borders. Both getters return the same list, so a point
        // is moved once per call whichever level is passed.
        return zoomLevel == 2 ? shape.getOverviewBorders() : shape.getBorders();
    }
}
