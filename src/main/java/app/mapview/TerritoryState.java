package app.mapview;

import java.util.ArrayList;

/**
 * A region in one game: the country that owns it, the region (its LocationRef, whose id is the
 * province's id and so its shape's), group, level, the counts of capitals, ports, towns and armies,
 * and the shares that other countries hold in it.
 */
public class TerritoryState {
    private long countryId;
    private LocationRef territory;
    private int group;
    private int level;
    private int capitals;
    private int ports;
    private int towns;
    private int armies;
    private int value;
    private int gain;
    private ArrayList shares;
    private int status;

    public TerritoryState(long countryId, LocationRef territory, int group, int level,
                          int capitals, int ports, int towns, int armies,
                          int value, int gain, ArrayList shares, int status) {
        this.countryId = countryId;
        this.territory = territory;
        this.group = group;
        this.level = level;
        this.capitals = capitals;
        this.ports = ports;
        this.towns = towns;
        this.armies = armies;
        this.value = value;
        this.gain = gain;
        this.shares = shares;
        this.status = status;
    }

    public long getCountryId() {
        return countryId;
    }

    public LocationRef getTerritory() {
        return territory;
    }
}
