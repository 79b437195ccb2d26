/*
 * Carries one region's values, set once by the constructor and then only read. The class has no
 * setters, so an entry keeps the values it was built with for its whole life.
 */
package app.mapview;

/**
 * A loader's read-only copy of one region (MapRegion): its code, parent code, id, name, group,
 * colour, status, level and coordinates.
 */
public class TownEntry {
    private String code;
    private String parentCode;
    private long id;
    private String name;
    private int group;
    private int color;
    private int status;
    private int level;
    private Coordinates coordinates;

    /**
     * Stores each argument as given, with no checks, so a null code, parent code, name or
     * coordinates reaches the getters unchanged.
     */
    public TownEntry(String code, String parentCode, long id, String name, int group, int color,
                     int status, int level, Coordinates coordinates) {
        this.code = code;
        this.parentCode = parentCode;
        this.id = id;
        this.name = name;
        this.group = group;
        this.color = color;
        this.status = status;
        this.level = level;
        this.coordinates = coordinates;
    }

    public String getCode() {
        return code;
    }

    public String getParentCode() {
        return parentCode;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getGroup() {
        return group;
    }

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }
}
