package app.mapview;

import java.util.ArrayList;

/**
 * A map region (a province) as the loader reads it from a towns item and the database: its
 * location, groups, colour, type, status, label places in map units, the codes of its neighbouring
 * regions (";"-separated) and the links to them.
 */
public class MapRegion {
    private LocationRef location;
    private String name;
    private int group;
    private int valueA;
    private int valueB;
    private String parentCode;
    private int level;
    private int color;
    private int type;
    private int status;
    private Coordinates coordinates;
    private float subLabelX;
    private float subLabelY;
    private int valueC;
    /**
     * Kept as one ";"-separated string; it is not split here.
     */
    private String neighbors;
    private int valueD;
    /**
     * Starts empty. getLinks returns this list itself, so the loader adds links to it directly.
     */
    private ArrayList links = new ArrayList();

    /**
     * The label (labelX, labelY) sits at the region's centre; the sub-label is a second text
     * place. valueA to valueD are plain numbers that the loader passes (400, 800, 0, 0).
     */
    public MapRegion(LocationRef location, String name, int group, int valueA, int valueB,
                      String parentCode, int level, int color, int type, int status,
                      float labelX, float labelY, float subLabelX, float subLabelY,
                      float labelWidth, float labelHeight, int valueC, String neighbors, int valueD) {
        this.location = location;
        this.name = name;
        this.group = group;
        this.valueA = valueA;
        this.valueB = valueB;
        this.parentCode = parentCode;
        this.level = level;
        this.color = color;
        this.type = type;
        this.status = status;
        // The label's corner is its centre minus half its size. labelX 100, labelY 50, width 40,
        // height 20 gives left 80, top 40 and centre (100, 50). labelY goes third because
        // Coordinates takes centerY first. labelWidth and labelHeight are used only here and are
        // not kept.
        this.coordinates = new Coordinates(labelX - labelWidth / 2, labelY - labelHeight / 2, labelY, labelX);
        this.subLabelX = subLabelX;
        this.subLabelY = subLabelY;
        this.valueC = valueC;
        this.neighbors = neighbors;
        this.valueD = valueD;
    }

    public LocationRef getLocation() {
        return location;
    }

    public int getType() {
        return type;
    }

    /**
     * The type is the only value, besides the links, that changes after construction.
     */
    public void setType(int type) {
        this.type = type;
    }

    /** The code of the country the region belongs to by the map's data. */
    public String getParentCode() {
        return parentCode;
    }

    public String getNeighbors() {
        return neighbors;
    }

    public int getGroup() {
        return group;
    }

    public int getColor() {
        return color;
    }

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    /** The label's top-left corner and the region's centre (the label's centre). */
    public Coordinates getCoordinates() {
        return coordinates;
    }

    /** NeighborLink items, filled by the loader. */
    public ArrayList getLinks() {
        return links;
    }
}
