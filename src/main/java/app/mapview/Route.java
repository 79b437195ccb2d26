package app.mapview;

/**
 * A route of a province from one point to another.
 */
public class Route {
    private int origin;
    private int destination;

    /**
     * Both points are stored as given; only the origin can be read back.
     */
    public Route(int origin, int destination) {
        this.origin = origin;
        this.destination = destination;
    }

    public int getOrigin() {
        return origin;
    }
}
