package eu.valriza.game.caltazo;

import android.content.res.Resources;

import app.mapview.LocationRef;
import app.mapview.MapEventListener;
import app.mapview.MapGroup;
import app.mapview.NeighborLink;
import app.mapview.Province;
import app.mapview.Relation;
import app.mapview.ScoreEntry;
import app.mapview.Stockpile;
import app.mapview.Territory;
import app.mapview.MapRegion;
import app.mapview.TerritoryShape;
import app.mapview.TerritoryState;
import app.mapview.TurnSpan;

import caltazo.database.Answer;

import eu.valriza.game.caltazo.engine.TerritoryDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The in-memory world map that MapLoader fills and the map screen draws.
 *
 * regions: MapRegion (map regions with their neighbour links); countries: Territory; towns:
 * TerritoryState (each region's owner in the current game); places: app.mapview.Province (one per
 * country); markers: the country id chosen for each player slot (assignOwner); labels, routes and
 * links: kept as given; shapes: TerritoryShape, the outlines from R.array.map_shapes. rebuild
 * renews what is looked up after a list was set: 1 towns, 2 regions and countries, 3 places,
 * 4 the shapes' regions and neighbours.
 *
 * The map screen reads it too: score entries (the ranking, from the database) and scores (the
 * last turn's results), and it runs a turn: prepare counts what each country won and lost since
 * the last turn, attachTask tells the listeners each country's total, saveState stores the scores.
 */
public class MapShape {

    /** Status of a region that is never linked to its neighbours. */
    public static final int NEUTRAL = 0;

    /** Kinds of shapes (TerritoryShape.getKind) and countries (Territory.getSize, co_mode). */
    public static final int OCEAN = 1;
    public static final int SEA = 2;
    public static final int LAND = 3;
    public static final int DEPENDENCY = 4;
    public static final int MARKER = 5;
    public static final int TERRITORY = 6;

    /** Kinds that conquest and the choice of a country tell apart. */
    public static final int KIND_MAJOR = LAND;
    public static final int KIND_MAJOR_ALT = DEPENDENCY;
    public static final int KIND_MINOR = SEA;
    public static final int KIND_MINOR_ALT = MARKER;
    public static final int KIND_SPECIAL = OCEAN;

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
    private ArrayList scoreEntries = new ArrayList();
    private ArrayList scores = new ArrayList();
    private ArrayList listeners = new ArrayList();
    private MapGroup phase = new MapGroup(0);
    private long selectedShape = 0;
    private HashMap<String, Long> turnOwners = new HashMap<>();

    private HashMap<String, MapRegion> regionsByCode = new HashMap<>();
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
                townsByCode.put(town.getInfo().getCode(), town);
            }
            turnOwners = owners();
        }
        if (part == 2) {
            regionsByCode.clear();
            for (int i = 0; i < regions.size(); i++) {
                MapRegion region = (MapRegion) regions.get(i);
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
                MapRegion region = regionsByCode.get(shape.getCode());
                if (region != null) {
                    shape.setInfo(region.getLocation());
                    shape.setNeighbors(region.getLinks());
                    shape.setValue(region.getType());
                    shape.setFlags(1);
                } else {
                    shape.setInfo(new LocationRef(0, shape.getCode(), shape.getCode()));
                    shape.setNeighbors(new ArrayList<NeighborLink>());
                    shape.setFlags(0);
                }
            }
        }
    }

    /** The country of that code (the code is its owner's name), or null. */
    public Territory findCountry(String code) {
        return countriesByCode.get(code);
    }

    /** The map's width in map units: the right-most corner of its outlines. */
    public float getWidth() {
        float width = 0;
        for (int i = 0; i < shapes.size(); i++) {
            width = Math.max(width, ((TerritoryShape) shapes.get(i)).getBounds().getMax());
        }
        return width;
    }

    /** The map's height in map units: the lowest corner of its outlines. */
    public float getHeight() {
        float height = 0;
        for (int i = 0; i < shapes.size(); i++) {
            float[] points = ((TerritoryShape) shapes.get(i)).getPoints();
            for (int j = 1; j < points.length; j += 2) {
                height = Math.max(height, points[j]);
            }
        }
        return height;
    }

    /** The country of that id, or null. */
    public Territory findCountryById(long id) {
        for (int i = 0; i < countries.size(); i++) {
            Territory country = (Territory) countries.get(i);
            if (country.getOwner().getCreatedAt() == id) {
                return country;
            }
        }
        return null;
    }

    /** The outline of the region of that id (0 is no region), or null. */
    public TerritoryShape findShape(long id) {
        for (int i = 0; i < shapes.size(); i++) {
            TerritoryShape shape = (TerritoryShape) shapes.get(i);
            if ((id != 0) && (shape.getInfo().getId() == id)) {
                return shape;
            }
        }
        return null;
    }

    /** The state of the region of that id in the current game, or null. */
    public TerritoryState findShapeRef(long id) {
        for (int i = 0; i < towns.size(); i++) {
            TerritoryState town = (TerritoryState) towns.get(i);
            if (town.getInfo().getId() == id) {
                return town;
            }
        }
        return null;
    }

    /** The first region that the country of that code owns, or null. */
    public TerritoryState findStateByCountry(String code) {
        ArrayList owned = findRegionsByCountry(code);
        return owned.size() > 0 ? (TerritoryState) owned.get(0) : null;
    }

    /** The states of the regions that the country of that code owns. */
    public ArrayList findRegionsByCountry(String code) {
        Territory country = findCountry(code);
        return country == null ? new ArrayList() : findRegionsByCountry(country.getOwner().getCreatedAt());
    }

    /** The states of the regions that the country of that id owns. */
    public ArrayList findRegionsByCountry(long countryId) {
        ArrayList owned = new ArrayList();
        for (int i = 0; i < towns.size(); i++) {
            TerritoryState town = (TerritoryState) towns.get(i);
            if (town.getCountryId() == countryId) {
                owned.add(town);
            }
        }
        return owned;
    }

    public int countRegions(long countryId) {
        return findRegionsByCountry(countryId).size();
    }

    /** The number of regions on the map. */
    public int getTotalCount() {
        return towns.size();
    }

    /** The place of the country of that code, or null. */
    public Province findProvinceByTitle(String code) {
        Territory country = findCountry(code);
        return country == null ? null : findProvince(country.getOwner().getCreatedAt());
    }

    /** The place of the country that owns the region of that id, or null. */
    public Province findProvinceByShape(long id) {
        TerritoryState town = findShapeRef(id);
        return town == null ? null : findProvince(town.getCountryId());
    }

    /** The country's relations: TurnSpan items whose end is the other country's id. */
    public ArrayList findRelations(Province place) {
        ArrayList spans = new ArrayList();
        for (int i = 0; i < place.getRelations().size(); i++) {
            Relation relation = (Relation) place.getRelations().get(i);
            spans.add(new TurnSpan(0, relation.getProvince().getOwner().getCreatedAt(),
                    relation.getStatus(), relation.getStrength()));
        }
        return spans;
    }

    /** The country's troops in the present turn. */
    public Stockpile getStats(Province place) {
        return new Stockpile(place.getTroops(), savedState);
    }

    /** The region of that code now belongs to the country of that code. */
    public void setCountryLabel(String regionCode, String countryCode) {
        TerritoryState town = findStateByCode(regionCode);
        Territory country = findCountry(countryCode);
        if ((town != null) && (country != null)) {
            town.setCountryId(country.getOwner().getCreatedAt());
        }
    }

    /** Every region of the owner of that region now belongs to the country of that code. */
    public void setRegionLabel(String regionCode, String countryCode) {
        TerritoryState town = findStateByCode(regionCode);
        if (town != null) {
            ArrayList owned = findRegionsByCountry(town.getCountryId());
            for (int i = 0; i < owned.size(); i++) {
                setCountryLabel(((TerritoryState) owned.get(i)).getInfo().getCode(), countryCode);
            }
        }
    }

    /**
     * The regions of the Answer rows given now belong to the country of that code; with no rows,
     * the regions that are the country's own by the map's data do.
     */
    public void setLabelList(String countryCode, List records) {
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                setCountryLabel(((Answer) records.get(i)).getTownCode(), countryCode);
            }
        } else {
            for (int i = 0; i < regions.size(); i++) {
                MapRegion region = (MapRegion) regions.get(i);
                if (region.getParentCode().equals(countryCode)) {
                    setCountryLabel(region.getLocation().getCode(), countryCode);
                }
            }
        }
    }

    public void selectShape(long id) {
        selectedShape = id;
    }

    public MapGroup getGroup(int selectionType) {
        return new MapGroup(selectionType);
    }

    /** The group of provinces the game selects by default. */
    public MapGroup getPhase() {
        return phase;
    }

    /** The ranking: ScoreEntry items read from the database. */
    public ArrayList getScoreEntries() {
        return scoreEntries;
    }

    public void setScoreEntries(ArrayList scoreEntries) {
        this.scoreEntries = scoreEntries;
    }

    /** The last turn's results: ScoreEntry items, one per country. */
    public ArrayList getScores() {
        return scores;
    }

    /** The ranking's entry of the country of that code, or null. */
    public ScoreEntry findScore(String code) {
        for (int i = 0; i < scoreEntries.size(); i++) {
            ScoreEntry entry = (ScoreEntry) scoreEntries.get(i);
            if (entry.getTitle().equals(code)) {
                return entry;
            }
        }
        return null;
    }

    public void addGameListener(MapEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The owner of each region, by the region's code. */
    private HashMap<String, Long> owners() {
        HashMap<String, Long> owners = new HashMap<>();
        for (int i = 0; i < towns.size(); i++) {
            TerritoryState town = (TerritoryState) towns.get(i);
            owners.put(town.getInfo().getCode(), town.getCountryId());
        }
        return owners;
    }

    /**
     * Starts a turn: each country's place counts the regions it won and lost since the last turn
     * (or since the map was loaded), and the last turn's results are cleared.
     */
    public void prepare() {
        for (int i = 0; i < places.size(); i++) {
            ((Province) places.get(i)).setGains(0);
            ((Province) places.get(i)).setLosses(0);
        }
        HashMap<String, Long> owners = owners();
        for (String code : owners.keySet()) {
            Long before = turnOwners.get(code);
            long now = owners.get(code);
            if ((before != null) && (before != now)) {
                Province winner = findProvince(now);
                Province loser = findProvince(before);
                if (winner != null) winner.setGains(winner.getGains() + 1);
                if (loser != null) loser.setLosses(loser.getLosses() + 1);
            }
        }
        turnOwners = owners;
        scores.clear();
    }

    /**
     * Runs the turn for the task: tells the listeners, for each country in the ranking, the total
     * of its regions (event 1) and the turn's progress in percent.
     */
    public void attachTask(int kind, Object owner) {
        ArrayList entries = new ArrayList(scoreEntries);
        for (int i = 0; i < entries.size(); i++) {
            Territory country = findCountry(((ScoreEntry) entries.get(i)).getTitle());
            if (country != null) {
                int total = countRegions(country.getOwner().getCreatedAt());
                int progress = (i + 1) * 100 / entries.size();
                for (int j = 0; j < listeners.size(); j++) {
                    ((MapEventListener) listeners.get(j)).onMapEvent(country, 1, total, progress, entries.size(), 0);
                }
            }
        }
    }

    /** Ends the turn: the scores are stored in the database and the turn is counted. */
    public void saveState(TMApplication app) {
        TerritoryDb db = new TerritoryDb(app, getGameId(), 0);
        db.applyValue(db.computeValue());
        savedState++;
        db.setSavedState(savedState);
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

    /** The game (page) whose state is loaded. */
    public long getGameId() {
        return worldId;
    }

    public void setWorldId(long worldId) {
        this.worldId = worldId;
    }

    /** The turns played in the game. */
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
