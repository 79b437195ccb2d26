package app.mapview;

import android.graphics.Path;

/**
 * Rules on regions and their outlines.
 */
public class TownCalc {

    /** A region's type when its data leaves it 0: the number of regions it borders. */
    public static long computeType(MapRegion region) {
        long count = 0;
        // split drops trailing empty pieces but keeps leading and inner ones, which the check
        // below skips. "a;;b;" counts 2 and "" counts 0.
        String[] tokens = region.getNeighbors().split(";");
        for (int i = 0; i < tokens.length; i++) {
            if (!tokens[i].equals("")) {
                count++;
            }
        }
        return count;
    }

    /** The closed path through the border's points (BorderPoint), as they are drawn. */
    public static Path buildPath(MapBorder border) {
        Path path = new Path();
        for (int i = 0; i < border.coordinates.size(); i++) {
            BorderPoint p = (BorderPoint) border.coordinates.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        // Joins the last point back to the first, as the outline closes. An empty border gives an
        // empty path.
        path.close();
        return path;
    }
}
