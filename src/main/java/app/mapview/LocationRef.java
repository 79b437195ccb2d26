package app.mapview;

/**
 * A province (or other map place) by its database id, its code and its shown name. The key is the
 * code, unique on the map.
 */
public class LocationRef {
    private long id;
    private String code;
    private String name;

    public LocationRef(long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the code itself, so changing how codes are formed changes every key as well.
     */
    public String getKey() {
        return code;
    }

    public String getName() {
        return name;
    }
}
