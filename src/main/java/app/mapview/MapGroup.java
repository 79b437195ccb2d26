package app.mapview;

/**
 * A group of the map's provinces, by its selection type.
 */
public class MapGroup {
    private int selectionType;

    /**
     * The selection type is fixed once built; nothing here changes it.
     */
    public MapGroup(int selectionType) {
        this.selectionType = selectionType;
    }

    public int getSelectionType() {
        return selectionType;
    }
}
