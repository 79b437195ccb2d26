/*
 * Static wrappers that reach the database through the application's getDatabase() and pass each
 * request as a string array of leading codes followed by arguments converted with AppUtils.
 * Lookups catch every exception. A single-row lookup returns its row only when the query yields
 * exactly one, or the first row in the two "latest" style lookups, and otherwise null. List
 * lookups return the list as given, or null when the call throws. Write helpers return the
 * exception message, or "" on success. Some helpers chain others: createPage positions a new
 * record after findLatestPage, then adds markers and provinces. deleteCategory ends by calling the
 * three orphan-removal helpers.
 */
package app.util;

import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;

import caltazo.database.Answer;
import caltazo.database.Country;
import caltazo.database.CountryRecord;
import caltazo.database.GameRecord;
import caltazo.database.PlayerRecord;
import caltazo.database.Province;
import caltazo.database.Setting;

import eu.valriza.game.caltazo.TMApplication;

import java.util.List;

// Queries take a string array: the leading codes select the statement, the rest are its arguments.
// Methods returning a String give "" on success and the error message otherwise.
public abstract class DatabaseQueries {

    /**
     * Returns whatever getLocation yields for the id. If it throws, the result is null, so a
     * failed lookup looks the same as a missing one.
     */
    public static Country findCategoryById(TMApplication app, long category_id) {
        Country category = null;
        try {
            category = app.getDatabase().getLocation(category_id);
        } catch (Exception ex) {
            // nothing to do
        }
        return category;
    }

    public static Country findCategoryByCode(TMApplication app, String category_code) {
        Country category = null;
        try {
            category = app.getDatabase().findLocation(category_code);
        } catch (Exception ex) {
            // nothing to do
        }
        return category;
    }

    /**
     * Runs the fixed code pair with no arguments and keeps the result only when exactly one row
     * comes back.
     */
    public static Country findFirstCategory(TMApplication app) {
        Country category = null;
        try {
            List<Country> items = app.getDatabase().queryCountries(new String[]{
                    "05", "00"});
            // Exactly one match is required. An empty list or several rows leave category null, so
            // callers cannot tell "none" from "ambiguous".
            if (items.size() == 1) {
                category = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return category;
    }

    /**
     * The name goes into the array unchanged after the two codes. As in findFirstCategory, only a
     * single-row result is returned.
     */
    public static Country findCategoryByName(TMApplication app, String category_name) {
        Country category = null;
        try {
            List<Country> items = app.getDatabase().queryCountries(new String[]{
                    "00", "06", category_name});
            if (items.size() == 1) {
                category = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return category;
    }

    /**
     * The list is handed back as the query returns it. Null here means the query threw.
     */
    public static List<Country> listAllItems(TMApplication app) {
        List<Country> items = null;
        try {
            items = app.getDatabase().queryCountries(new String[]{
                    "00", "00"});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /**
     * Same pattern as listAllItems, with a different second code. Null only on an exception.
     */
    public static List<Country> listAllItemsOfKind(TMApplication app) {
        List<Country> items = null;
        try {
            items = app.getDatabase().queryCountries(new String[]{
                    "00", "08"});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /**
     * The id travels as a string, like every argument in these arrays. The page is returned only
     * when exactly one record matches.
     */
    public static GameRecord findPageById(TMApplication app, long page_id) {
        GameRecord page = null;
        List<GameRecord> items;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "00", "01",
                    AppUtils.longToString(page_id)});
            if (items.size() == 1) {
                page = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return page;
    }

    /**
     * Delegates the name straight to findChapter. Null if that call throws.
     */
    public static Province findByName(TMApplication app, String val) {
        Province res = null;
        try {
            res = app.getDatabase().findChapter(val);
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * Single-row lookup of a province by id. Zero or several matches give null.
     */
    public static Province findById(TMApplication app, long id) {
        Province res = null;
        try {
            List<Province> items = app.getDatabase().queryProvinces(new String[]{
                    "00", "01", AppUtils.longToString(id)});
            if (items.size() == 1) {
                res = items.get(0);
            }
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * The page's rows of the provinces that the country holds, ordered by province code.
     */
    public static List<Answer> findRange(TMApplication app, long game_id, long country_id) {
        // The game id goes before the country id in the array. Null if the query throws.
        List<Answer> res = null;
        try {
            res = app.getDatabase().queryAnswers(new String[]{
                    "05", "08",
                    AppUtils.longToString(game_id),
                    AppUtils.longToString(country_id)});
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * Issues the fixed code pair with no arguments. Null on an exception.
     */
    public static List<Province> loadAll(TMApplication app, int mode) {
        List<Province> res = null;
        try {
            res = app.getDatabase().queryProvinces(new String[]{
                    "06", "03"});
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * Passes the page id as the only argument after the two codes.
     */
    public static List<Answer> listByParent(TMApplication app, long page_id) {
        List<Answer> res = null;
        try {
            res = app.getDatabase().queryAnswers(new String[]{
                    "00", "07",
                    AppUtils.longToString(page_id)});
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * The array order is province id, then game id, which matches the parameter order. A row is
     * returned only for a unique match.
     */
    public static Answer findByPair(TMApplication app, long province_id, long game_id) {
        Answer res = null;
        try {
            List<Answer> items = app.getDatabase().queryAnswers(new String[]{
                    "00", "05",
                    AppUtils.longToString(province_id),
                    AppUtils.longToString(game_id)});
            if (items.size() == 1) {
                res = items.get(0);
            }
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * The int state is converted with intToString. The full list comes back, unlike
     * findPageByCode, which keeps only the first row.
     */
    public static List<GameRecord> findListByCode(TMApplication app, int state) {
        List<GameRecord> items = null;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "00", "06",
                    AppUtils.intToString(state)});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /**
     * Lists marker records under the given parent id. Null only if the query throws.
     */
    public static List<CountryRecord> listMarkersByParent(TMApplication app, long parent_id) {
        List<CountryRecord> items = null;
        try {
            items = app.getDatabase().queryCountryRecords(new String[]{
                    "00", "02",
                    AppUtils.longToString(parent_id)});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /** The game's present scores, a PlayerRecord per country. */
    public static List<PlayerRecord> listPlayersByGame(TMApplication app, long game_id) {
        // Reads through listStats rather than a query method, with the game id as the single
        // argument.
        List<PlayerRecord> items = null;
        try {
            items = app.getDatabase().listStats(new String[]{
                    "00", "01",
                    AppUtils.longToString(game_id)});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /**
     * Single-row marker lookup by id. An empty or multi-row result gives null.
     */
    public static CountryRecord findMarkerById(TMApplication app, long marker_id) {
        CountryRecord item = null;
        List<CountryRecord> items;
        try {
            items = app.getDatabase().queryCountryRecords(new String[]{
                    "00", "01",
                    AppUtils.longToString(marker_id)});
            if (items.size() == 1) {
                item = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return item;
    }

    /**
     * Parent id precedes object id in the array. Only a unique match is returned.
     */
    public static CountryRecord findMarkerByPair(TMApplication app, long parent_id, long obj_id) {
        CountryRecord item = null;
        List<CountryRecord> items;
        try {
            items = app.getDatabase().queryCountryRecords(new String[]{
                    "00", "04",
                    AppUtils.longToString(parent_id),
                    AppUtils.longToString(obj_id)});
            if (items.size() == 1) {
                item = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return item;
    }

    /**
     * Returns the id that saveRoute yields. If saveRoute throws, the result stays 0, so callers
     * see 0 on failure.
     */
    public static long insertMarker(TMApplication app, CountryRecord marker) {
        long new_id = 0;
        try {
            new_id = app.getDatabase().saveRoute(marker);
        } catch (Exception ex) {
            // nothing to do
        }
        return new_id;
    }

    /**
     * Unlike the other queries here, the array carries one four-character code followed directly
     * by the parent id.
     */
    public static List<CountryRecord> listByCode1021(TMApplication app, long parent_id) {
        List<CountryRecord> items = null;
        try {
            items = app.getDatabase().queryCountryRecords(new String[]{
                    "1021",
                    AppUtils.longToString(parent_id)});
        } catch (Exception ex) {
            // nothing to do
        }
        return items;
    }

    /**
     * Any failure from saveTransition is dropped, so the caller gets no signal that the answer was
     * not stored.
     */
    public static void updateAnswer(TMApplication app, Answer answer) {
        try {
            app.getDatabase().saveTransition(answer);
        } catch (Exception ex) {
            // nothing to do
        }
    }

    /**
     * Takes the first row whenever at least one exists, rather than requiring a single match.
     * createPage and duplicatePage read its position, so which row comes first depends on the
     * statement behind these codes.
     */
    public static GameRecord findLatestPage(TMApplication app) {
        GameRecord page = null;
        List<GameRecord> items;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "06", "00"});
            if (items.size() > 0) {
                page = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return page;
    }

    /**
     * Gives the new page the position after the latest one. For example, a latest position of 7
     * gives 8. When there is no page, or the lookup fails, the position is 1.
     */
    public static long createPage(TMApplication app, String name) {
        long new_id;
        long new_position = 1L;
        GameRecord latest_page = findLatestPage(app);
        if (latest_page != null) {
            new_position = latest_page.getPosition() + 1L;
        }
        GameRecord page = new GameRecord(0L, name,
                1, DateUtils.currentTimeMillis(), new_position, 0, 0, 0, 0);
        // saveGameRecord is not wrapped in a try, so an exception here reaches the caller and no
        // markers or provinces are added.
        new_id = app.getDatabase().saveGameRecord(page);
        // The page gets its markers first; addMissingProvinces runs only when that call returns "".
        String status = DatabaseQueries.addMissingMarkers(app, new_id);
        if (status.equals("")) {
            DatabaseQueries.addMissingProvinces(app, new_id);
        }
        // The new id is returned even when adding markers or provinces failed, because those
        // status strings are not reported back.
        return new_id;
    }

    /**
     * The old marker id precedes the new one in the array. An SQLite error and any other exception
     * both end up as the returned message.
     */
    public static String passProvincesToMarker(TMApplication app, long marker_id, long new_marker_id) {
        String msg = "";
        try {
            app.getDatabase().executeUpdateStatement(new String[]{"11",
                    AppUtils.longToString(marker_id),
                    AppUtils.longToString(new_marker_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * A null item returns "" without touching the database.
     */
    public static String duplicatePage(TMApplication app, GameRecord item) {
        String msg = "";
        if (item != null) {
            try {
                // Suffixes start at 1 and rise until findProgress finds no record with that name.
                // For example, if "Tour1" exists but "Tour2" does not, the copy is named "Tour2".
                // If findProgress throws, the catch returns its message.
                boolean found = true;
                int index = 1;
                String page_name = item.getName() + AppUtils.intToString(index);
                // look for the first free name with a numeric suffix
                while (found) {
                    if (app.getDatabase().findProgress(page_name) == null) {
                        found = false;
                    } else {
                        index = index + 1;
                        page_name = item.getName() + AppUtils.intToString(index);
                    }
                }
                // define page position
                long new_position = 1L;
                GameRecord latest_page = findLatestPage(app);
                if (latest_page != null) {
                    new_position = latest_page.getPosition() + 1L;
                }
                // The copy keeps the source's type and level, takes the current time and the next
                // position, and sets the remaining counters to 0.
                GameRecord new_page = new GameRecord(0L, page_name,
                        item.getType(), DateUtils.currentTimeMillis(), new_position,
                        item.getLevel(), 0, 0, 0);
                long new_page_id = app.getDatabase().saveGameRecord(new_page);
                // Both statements receive the source id and then the new id, so they must run
                // after saveGameRecord has produced that id. If either throws, the record already
                // saved stays in place and the message is returned.
                app.getDatabase().executeLinkStatement(new String[]{"02",
                        AppUtils.longToString(item.getId()),
                        AppUtils.longToString(new_page_id)});
                app.getDatabase().executeUpdateStatement(new String[]{"09",
                        AppUtils.longToString(item.getId()),
                        AppUtils.longToString(new_page_id)});
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception ex) {
                msg = ex.getMessage();
            }
        }
        return msg;
    }

    /**
     * The provinces that the source marker holds in the source page pass to the marker in the page.
     */
    public static String passSourceProvincesToMarker(TMApplication app, long marker_id,
                                     long page_id, long source_marker_id, long source_page_id) {
        String msg = "";
        try {
            // The array order is marker, page, source page, source marker, which differs from the
            // parameter order.
            app.getDatabase().executeUpdateStatement(new String[]{"13",
                    AppUtils.longToString(marker_id),
                    AppUtils.longToString(page_id),
                    AppUtils.longToString(source_page_id),
                    AppUtils.longToString(source_marker_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    public static String passAllProvincesToMarker(TMApplication app, long page_id, long marker_id) {
        String msg = "";
        try {
            // Page id precedes marker id after the single code.
            app.getDatabase().executeUpdateStatement(new String[]{"02",
                    AppUtils.longToString(page_id),
                    AppUtils.longToString(marker_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    public static String passCountryProvincesToMarker(TMApplication app, long country_id, long marker_id, long page_id) {
        String msg = "";
        try {
            // Arguments go in parameter order: country, marker, page.
            app.getDatabase().executeUpdateStatement(new String[]{"12",
                    AppUtils.longToString(country_id),
                    AppUtils.longToString(marker_id),
                    AppUtils.longToString(page_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * Adds a marker row for every country that the page has none for yet.
     */
    public static String addMissingMarkers(TMApplication app, long page_id) {
        String msg = "";
        try {
            // createPage checks the returned message and only adds provinces when it is "".
            app.getDatabase().executeLinkStatement(new String[]{"01",
                    AppUtils.longToString(page_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * A null app returns "" and runs nothing. This holds for the other two orphan-removal helpers
     * as well.
     */
    public static String removeOrphanPages(TMApplication app) {
        String msg = "";
        if (app != null) {
            try {
                app.getDatabase().removeProgressByNames(new String[]{
                        "01"});
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    public static String removeOrphanMarkers(TMApplication app) {
        String msg = "";
        if (app != null) {
            try {
                // Uses the setting statement runner with a single three-character code and no
                // arguments.
                app.getDatabase().executeSettingStatement(new String[]{
                        "023"});
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    public static String removeOrphanAnswers(TMApplication app) {
        String msg = "";
        if (app != null) {
            try {
                // Uses the cache statement runner with a single code and no arguments.
                app.getDatabase().executeCacheStatement(new String[]{
                        "04"});
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * Returns the record that findVersion yields for the key, or null if it throws.
     */
    public static Setting findSettingByKey(TMApplication app, String key) {
        Setting res = null;
        try {
            res = app.getDatabase().findVersion(key);
        } catch (Exception e) {
            //nothing to do
        }
        return res;
    }

    /**
     * True only when the VERSION_DATA_DB setting parses to 14. A missing setting leaves version at
     * 0, and a null app skips the check, so both give false.
     */
    public static boolean isVersionCurrent(TMApplication app) {
        boolean res = false;
        if (app != null) {
            int version = 0;
            // verify database version
            Setting settings = findSettingByKey(app, "VERSION_DATA_DB");
            if (settings != null) {
                version = AppUtils.parseInt(settings.getValue());
            }
            if (version == 14) {
                // current data base
                if (version > 0) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * A missing setting and a stored value that parses to 0 both count as unset. A null app
     * returns false.
     */
    public static boolean isVersionUnset(TMApplication app) {
        boolean res = false;
        if (app != null) {
            int version = 0;
            // verify database version
            Setting settings = findSettingByKey(app, "VERSION_DATA_DB");
            if (settings != null) {
                version = AppUtils.parseInt(settings.getValue());
            }
            if (version == 0) {
                // cleared / emptied / empty data base
                res = true;
            }
        }
        return res;
    }

    /**
     * Dependent rows go first, through two delete codes, the cache statement and the setting
     * statement. The record itself is removed last by deleteProgress. The first exception stops
     * the sequence, and the steps already run stay applied.
     */
    public static String deletePage(TMApplication app, GameRecord page) {
        String msg = "";
        if (page != null) {
            try {
                app.getDatabase().executeDeleteStatement(new String[]{"01",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().executeDeleteStatement(new String[]{"06",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().executeCacheStatement(new String[]{"01",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().executeSettingStatement(new String[]{"01",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().deleteProgress(page);
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * A null marker returns "" without calling deleteRoute.
     */
    public static String deleteMarker(TMApplication app, CountryRecord marker) {
        String msg = "";
        if (marker != null) {
            try {
                app.getDatabase().deleteRoute(marker);
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * Page id then marker id are passed after the code.
     */
    public static String addMissingProvincesOwnedBy(TMApplication app, long page_id, long marker_id) {
        String msg = "";
        try {
            app.getDatabase().executeUpdateStatement(new String[]{"03",
                    AppUtils.longToString(page_id),
                    AppUtils.longToString(marker_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * The page id is the only argument. createPage calls this after a successful
     * addMissingMarkers.
     */
    public static String addMissingProvinces(TMApplication app, long page_id) {
        String msg = "";
        try {
            app.getDatabase().executeUpdateStatement(new String[]{"01",
                    AppUtils.longToString(page_id)});
        } catch (SQLiteException sqle) {
            msg = sqle.getMessage();
        } catch (Exception e) {
            msg = e.getMessage();
        }
        return msg;
    }

    /**
     * Statements keyed by the category id run first. When getMaId() is positive, the same delete,
     * cache and setting codes that deletePage uses are applied to that id, plus one more delete
     * code. With getMaId() of 0, that block is skipped. The category is removed by deleteLocation
     * before the orphan cleanup.
     */
    public static String deleteCategory(TMApplication app, Country category) {
        String msg = "";
        if (category != null) {
            try {
                app.getDatabase().executeDeleteStatement(new String[]{"05",
                        AppUtils.longToString(category.getId())});
                app.getDatabase().executeUpdateStatement(new String[]{"10",
                        AppUtils.longToString(category.getId())});
                if (category.getMaId() > 0) {
                    app.getDatabase().executeDeleteStatement(new String[]{"01",
                            AppUtils.longToString(category.getMaId())});
                    app.getDatabase().executeDeleteStatement(new String[]{"06",
                            AppUtils.longToString(category.getMaId())});
                    app.getDatabase().executeDeleteStatement(new String[]{"07",
                            AppUtils.longToString(category.getMaId())});
                    app.getDatabase().executeCacheStatement(new String[]{"01",
                            AppUtils.longToString(category.getMaId())});
                    app.getDatabase().executeSettingStatement(new String[]{"01",
                            AppUtils.longToString(category.getMaId())});
                }
                app.getDatabase().executeSettingStatement(new String[]{"02",
                        AppUtils.longToString(category.getId())});
                app.getDatabase().deleteLocation(category);
                // clean database tables
                removeOrphanAnswers(app);
                removeOrphanMarkers(app);
                removeOrphanPages(app);
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * Name and index follow the two codes. Only a single match is returned.
     */
    public static GameRecord findPageByNameAndIndex(TMApplication app, String name, int index) {
        GameRecord page = null;
        List<GameRecord> items;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "00", "04", name, AppUtils.intToString(index)});
            if (items.size() == 1) {
                page = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return page;
    }

    /**
     * Category id and index follow the two codes. Zero or several rows give null.
     */
    public static GameRecord findPageByParentAndIndex(TMApplication app, long category_id, int index) {
        GameRecord page = null;
        List<GameRecord> items;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "00", "05",
                    AppUtils.longToString(category_id),
                    AppUtils.intToString(index)});
            if (items.size() == 1) {
                page = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return page;
    }

    /**
     * Like findLatestPage, this takes the first row of a possibly longer list.
     */
    public static GameRecord findPageByCode(TMApplication app, int state) {
        GameRecord page = null;
        List<GameRecord> items;
        try {
            items = app.getDatabase().queryGameRecords(new String[]{
                    "06", "06", AppUtils.intToString(state)});
            if (items.size() > 0) {
                page = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return page;
    }

    /**
     * Unlike deletePage, the page record is kept. Its dependent rows are removed, and then the
     * record is saved back with state 0.
     */
    public static String deletePageCascade(TMApplication app, GameRecord page) {
        String msg = "";
        if (page != null) {
            try {
                app.getDatabase().executeDeleteStatement(new String[]{"01",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().executeDeleteStatement(new String[]{"06",
                        AppUtils.longToString(page.getId())});
                app.getDatabase().executeUpdateStatement(new String[]{"04",
                        AppUtils.longToString(page.getId())});
                // This mutates the caller's object before saving, so the caller sees state 0 even
                // if the save then throws.
                page.setState(0);
                app.getDatabase().saveGameRecord(page);
            } catch (SQLiteException sqle) {
                msg = sqle.getMessage();
            } catch (Exception e) {
                msg = e.getMessage();
            }
        }
        return msg;
    }

    /**
     * Passes size and scaling straight to loadBitmap. Null if that call throws.
     */
    public static Bitmap renderBitmap(TMApplication app, long country_id,
                                      int width, int height, boolean scaled) {
        Bitmap bmp_country = null;
        try {
            bmp_country = app.getDatabase().loadBitmap(country_id, width, height, scaled);
        } catch (Exception ex) {
            // nothing to do
        }
        return bmp_country;
    }

    /**
     * The type is sent as a string argument after the two codes. Null on an exception.
     */
    public static List<Country> findItemsByType(TMApplication app, int item_type) {
        List<Country> items = null;
        try {
            items = app.getDatabase().queryCountries(new String[]{
                    "00", "04", AppUtils.longToString(item_type)});
        } catch (Exception e) {
            // nothing to do
        }
        return items;
    }

    /**
     * The key follows the two codes. Only a unique match is returned.
     */
    public static Country findItemByKey(TMApplication app, String key) {
        Country item = null;
        List<Country> items;
        try {
            items = app.getDatabase().queryCountries(new String[]{"00", "05", key});
            if (items.size() == 1) {
                item = items.get(0);
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return item;
    }

}
