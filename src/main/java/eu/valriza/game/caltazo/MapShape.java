package eu.valriza.game.caltazo;

import android.content.res.Resources;

import app.mapview.LocationRef;
import app.mapview.NeighborLink;
import app.mapview.Province;
import app.mapview.Territory;
import app.mapview.Territory2;
import app.mapview.TerritoryShape;
import app.mapview.TerritoryState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The in-memory world map that MapLoader fills and the map screen draws.
 *
 * regions: Territory2 (map regions with their neighbour links); countries: Territory; towns:
 * TerritoryState (each region's owner in the current game); places: app.mapview.Province (one per
 * country); markers: the country id chosen for each player slot (assignOwner); labels, routes and
 * links: kept as given; shapes: TerritoryShape, the outlines from R.array.map_shapes. rebuild
 * renews what is looked up after a list was set: 1 towns, 2 regions and countries, 3 places,
 * 4 the shapes' regions and neighbours.
 */
public class MapShape {

    /** Status of a region that is never linked to its neighbours. */
    public static final int NEUTRAL = 0;

    /** Kinds of shapes (TerritoryShape.getKind) and countries (Territory.getSize, co_mode). */
    public static final int OCEAN = 1;
    public static final int LAND = 3;

    private long worldId = 0;
    private long savedState = 0;
    private int changedFlag = 0;

    private ArrayList regions = new ArrayList();
    private ArrayList countries = new ArrayList();
    private ArrayList towns = new ArrayList();
    private ArrayList places = new ArrayList();
    private ArrayList markers = new ArrayList();
    private ArrayList labels = new ArrayList();
    private ArrayList routes = new ArrayList();
    private ArrayList links = new ArrayList();
    private ArrayList shapes = new ArrayList();

    private HashMap<String, Territory2> regionsByCode = new HashMap<>();
    private HashMap<String, Territory> countriesByCode = new HashMap<>();
    private HashMap<String, TerritoryState> townsByCode = new HashMap<>();
    private HashMap<Long, Province> placesByCountry = new HashMap<>();

    public MapShape() {
    }

    /** Reads the map's outlines from the resources. */
    public void loadShapes(Resources res) {
        shapes = TerritoryShape.readAll(res);
    }

    /** Renews the lookups of one part: 1 towns, 2 regions and countries, 3 places, 4 shapes. */
    public void rebuild(int part) {
        if (part == 1) {
            townsByCode.clear();
            for (int i = 0; i < towns.size(); i++) {
                TerritoryState town = (TerritoryState) towns.get(i);
                townsByCode.put(town.getTerritory().getCode(), town);
            }
        }
        if (part == 2) {
            regionsByCode.clear();
            for (int i = 0; i < regions.size(); i++) {
                Territory2 region = (Territory2) regions.get(i);
                regionsByCode.put(region.getLocation().getKey(), region);
            }
            countriesByCode.clear();
            for (int i = 0; i < countries.size(); i++) {
                Territory country = (Territory) countries.get(i);
                countriesByCode.put(country.getOwner().getName(), country);
            }
        }
        if (part == 3) {
            placesByCountry.clear();
            for (int i = 0; i < places.size(); i++) {
                Province place = (Province) places.get(i);
                placesByCountry.put(place.getOwner().getCreatedAt(), place);
            }
        }
        if (part == 4) {
            // A shape takes its region's id and links; a shape without a region (the sea, or a
            // province the database lacks) keeps id 0 and no neighbours.
            for (int i = 0; i < shapes.size(); i++) {
                TerritoryShape shape = (TerritoryShape) shapes.get(i);
                Territory2 region = regionsByCode.get(shape.getCode());
                if (region != null) {
                    shape.setInfo(region.getLocation());
                    shape.setNeighbors(region.getLinks());
                } else {
                    shape.setInfo(new LocationRef(0, shape.getCode(), shape.getCode()));
                    shape.setNeighbors(new ArrayList<NeighborLink>());
                }
            }
        }
    }

    /** The country of that code (the code is its owner's name), or null. */
    public Territory findCountry(String code) {
        return countriesByCode.get(code);
    }

    /** The outline of that code, or null. */
    public TerritoryShape findShape(String code) {
        for (int i = 0; i < shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) shapes.get(i);
            if (shape.getCode().equals(code)) {
                return shape;
            }
        }
        return null;
    }

    /** The state of the region of that code in the current game, or null. */
    public TerritoryState findStateByCode(String code) {
        return townsByCode.get(code);
    }

    /** The place of the country of that id, or null. */
    public Province findProvince(long countryId) {
        return placesByCountry.get(countryId);
    }

    /** Chooses the country for a player slot (1 = the player). */
    public void assignOwner(int slot, long countryId) {
        while (markers.size() <= slot) {
            markers.add(0L);
        }
        markers.set(slot, countryId);
    }

    public void addPlace(Province place) {
        places.add(place);
    }

    /** Clears the state of the shapes on one layer, of all of them or only of the codes given. */
    public void closeShapes(int layer, List codes) {
        for (int i = 0; i < shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) shapes.get(i);
            if ((shape.getLayer() == layer) && ((codes == null) || codes.contains(shape.getCode()))) {
                shape.setState(0);
            }
        }
    }

    /** Puts every shape's drawn outline back on its map units. */
    public void resetShapes() {
        for (int i = 0; i < shapes.size(); i++) {
            ((TerritoryShape) shapes.get(i)).reset();
        }
    }

    public ArrayList getShapes() {
        return shapes;
    }

    public long getWorldId() {
        return worldId;
    }

    public void setWorldId(long worldId) {
        this.worldId = worldId;
    }

    public long getSavedState() {
        return savedState;
    }

    public void setSavedState(long savedState) {
        this.savedState = savedState;
    }

    public int getChangedFlag() {
        return changedFlag;
    }

    public void setChangedFlag(int changedFlag) {
        this.changedFlag = changedFlag;
    }

    public ArrayList getRegions() {
        return regions;
    }

    public void setRegions(ArrayList regions) {
        this.regions = regions;
    }

    public void clearRegions() {
        regions = new ArrayList();
    }

    public ArrayList getCountries() {
        return countries;
    }

    public void setCountries(ArrayList countries) {
        this.countries = countries;
    }

    public void clearCountries() {
        countries = new ArrayList();
    }

    public ArrayList getTowns() {
        return towns;
    }

    public void setTowns(ArrayList towns) {
        this.towns = towns;
    }

    public void clearTowns() {
        towns = new ArrayList();
    }

    public ArrayList getPlaces() {
        return places;
    }

    public void setPlaces(ArrayList places) {
        this.places = places;
    }

    public void clearPlaces() {
        places = new ArrayList();
    }

    public ArrayList getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList markers) {
        this.markers = markers;
    }

    public ArrayList getLabels() {
        return labels;
    }

    public void setLabels(ArrayList labels) {
        this.labels = labels;
    }

    public ArrayList getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList routes) {
        this.routes = routes;
    }

    public ArrayList getLinks() {
        return links;
    }

    public void setLinks(ArrayList links) {
        this.links = links;
    }
}
