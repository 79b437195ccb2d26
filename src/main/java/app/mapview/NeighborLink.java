package app.mapview;

/**
 * A link from a region to a neighbouring one, with the distance between their centres.
 */
public class NeighborLink {
    private LocationRef target;
    private double distance;

    /**
     * Stores the target and distance as given, with no null or range check.
     */
    public NeighborLink(LocationRef target, double distance) {
        this.target = target;
        this.distance = distance;
    }

    public LocationRef getTarget() {
        return target;
    }
}
