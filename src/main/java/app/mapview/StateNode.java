package app.mapview;

/**
 * A country as a possible owner of towns: its id and its code as the key.
 */
public class StateNode {
    private long id;
    private String key;

    /**
     * Stored as given; neither id nor key is checked or changed later.
     */
    public StateNode(long id, String key) {
        this.id = id;
        this.key = key;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
