package app.mapview;

/**
 * Where a region sits on the map, in map units: the top-left corner of its label and its centre.
 */
public class Coordinates {
    public float left;
    public float top;
    public float centerX;
    public float centerY;

    /**
     * centerY comes before centerX, the reverse of the field order. MapRegion passes its values in
     * that order.
     */
    public Coordinates(float left, float top, float centerY, float centerX) {
        this.left = left;
        this.top = top;
        this.centerY = centerY;
        this.centerX = centerX;
    }
}
