package app.mapview;

/**
 * The positions, in a border's point list, of its right-most (first), lowest (second), left-most
 * (third) and highest (fourth) points, by which MapView skips borders that lie off the screen.
 */
public class BorderIndex {
    public int first;
    public int second;
    public int third;
    public int fourth;

    /**
     * Each argument is an index into the point list, not a coordinate, in the order right, low,
     * left, high.
     */
    public BorderIndex(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
