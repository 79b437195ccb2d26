package eu.valriza.game.caltazo.engine;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.DatabaseQueries;

import caltazo.database.CountryRecord;
import caltazo.database.PlayerRecord;
import caltazo.database.PolygonSet;

import eu.valriza.game.caltazo.MapShape;
import eu.valriza.game.caltazo.TMApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The owners, links, values and levels of one game in the database: "mp" holds each province's
 * owner (an "mc" row, a country in the game), "sc" the scores. Level 0 of "sc" holds the present
 * score of each country (the provinces it owns); a game's level n (ma_level) keeps, in the "sc"
 * rows of that level, the owner of each province when the level was added, and removing the level
 * gives the provinces back to those owners.
 */
public class TerritoryDb {
    private TMApplication app;
    private SQLiteDatabase db;
    private long gameId;
    private int turnId;

    public TerritoryDb(TMApplication app, long gameId, int turnId) {
        this.app = app;
        this.db = app.getDatabase().getDatabase();
        this.gameId = gameId;
        this.turnId = turnId;
    }

    /**
     * rawQuery only takes String arguments, so numbers are passed as strings.
     */
    private static String[] args(long... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * This reads the first column of each row as a long. No rows give an empty list.
     */
    private List<Long> longs(String sql, String[] args) {
        List<Long> result = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            result.add(cursor.getLong(0));
        }
        cursor.close();
        return result;
    }

    /** The present scores: a PlayerRecord per country (items), with their total (count). */
    public PolygonSet getScores() {
        PolygonSet set = new PolygonSet();
        List list = DatabaseQueries.listPlayersByGame(app, gameId);
        // A null list leaves items as PolygonSet made it.
        if (list != null) {
            set.items = list;
        }
        for (int i = 0; i < set.items.size(); i++) {
            // count is the sum of the scores. For example, scores 3 and 5 give 8.
            set.count += ((PlayerRecord) set.items.get(i)).getScore();
        }
        return set;
    }

    /** The levels kept (items), with their number (count). */
    public PolygonSet getKeptLevels() {
        PolygonSet set = new PolygonSet();
        // Level 0 holds the present scores, not a kept level, so it is left out.
        set.items = longs("select distinct sc_level from sc where ma_id = ? and sc_level > 0 order by sc_level",
                args(gameId));
        set.count = set.items.size();
        return set;
    }

    /** The game's provinces (items, their ids): no more levels than provinces are kept (count). */
    public PolygonSet getProvinces() {
        PolygonSet set = new PolygonSet();
        set.items = longs("select mp.pr_id from mp join mc on mc._id = mp.mc_id where mc.ma_id = ?", args(gameId));
        set.count = set.items.size();
        return set;
    }

    /** The game's level. */
    public int getLevel() {
        List<Long> level = longs("select ma_level from ma where _id = ?", args(gameId));
        // A game with no row gives level 0.
        return level.isEmpty() ? 0 : level.get(0).intValue();
    }

    public void setLevel(int level) {
        db.execSQL("update ma set ma_level = ? where _id = ?", new Object[]{level, gameId});
    }

    /** Counts the turns played in the game. */
    public void setSavedState(long savedState) {
        db.execSQL("update ma set ma_saved_state = ? where _id = ?", new Object[]{savedState, gameId});
    }

    /**
     * The owner of each of the game's provinces at that level, or now when the level is not kept:
     * records whose country code is the province's code and whose labels are the owner's code.
     */
    public List loadList(long game, int level) {
        String sql = "select pr.pr_code, co.co_code, co._id from sc join pr on pr._id = sc.pr_id"
                + " join co on co._id = sc.co_id where sc.ma_id = ? and sc.sc_level = ? and sc.pr_id > 0";
        String[] sqlArgs = args(game, level);
        // count(*) always returns one row. A level with no province rows falls back to the present
        // owners in mp. This includes level 0, whose score rows have no pr_id.
        if (longs("select count(*) from sc where ma_id = ? and sc_level = ? and pr_id > 0", sqlArgs).get(0) == 0) {
            sql = "select pr.pr_code, co.co_code, co._id from mp join pr on pr._id = mp.pr_id"
                    + " join mc on mc._id = mp.mc_id join co on co._id = mc.co_id where mc.ma_id = ?";
            sqlArgs = args(game);
        }
        List records = new ArrayList();
        Cursor cursor = db.rawQuery(sql + " order by pr.pr_code", sqlArgs);
        while (cursor.moveToNext()) {
            // Column 2 is the owner's co._id. level is the one asked for, even when the rows came
            // from the present owners.
            records.add(new CountryRecord(0, game, cursor.getLong(2), cursor.getString(0), cursor.getString(1),
                    cursor.getString(1), 0, level, "", 0, 0, ""));
        }
        cursor.close();
        return records;
    }

    /** Keeps the owner of each of the game's provinces as that level. */
    public void insertEntry(long game, int level) {
        // Clearing the level first makes keeping it again replace its rows rather than add
        // duplicates.
        db.execSQL("delete from sc where ma_id = ? and sc_level = ?", new Object[]{game, level});
        // Each kept province is one row with sc_value 1.
        db.execSQL("insert into sc (ma_id, co_id, pr_id, sc_level, sc_value)"
                + " select mc.ma_id, mc.co_id, mp.pr_id, ?, 1 from mp join mc on mc._id = mp.mc_id"
                + " where mc.ma_id = ?", new Object[]{level, game});
    }

    /** Gives the game's provinces back to the owners kept as that level, which is then dropped. */
    public void removeEntry(long game, int level) {
        // Without the exists clause, a province with no kept owner would get a null mc_id. Only
        // provinces of this game whose kept country still has a row in the game change.
        db.execSQL("update mp set mc_id = (select k._id from sc join mc as k on k.ma_id = sc.ma_id"
                + " and k.co_id = sc.co_id where sc.ma_id = ? and sc.sc_level = ? and sc.pr_id = mp.pr_id)"
                + " where mc_id in (select _id from mc where ma_id = ?)"
                + " and exists (select 1 from sc join mc as k on k.ma_id = sc.ma_id and k.co_id = sc.co_id"
                + " where sc.ma_id = ? and sc.sc_level = ? and sc.pr_id = mp.pr_id)",
                new Object[]{game, level, game, game, level});
        // The level is dropped only after the owners are restored, since the update reads it.
        db.execSQL("delete from sc where ma_id = ? and sc_level = ?", new Object[]{game, level});
        // The owners changed, so the present scores are recounted.
        applyValue(computeValue());
    }

    /** Every country gets its row in the game. */
    public void prepareData() {
        // Only countries without a row in the game are added, so running this again adds nothing.
        db.execSQL("insert into mc (ma_id, co_id) select ?, co._id from co"
                + " where co._id not in (select co_id from mc where ma_id = ?)", new Object[]{gameId, gameId});
    }

    /** Every province gets its row in the game, owned by its own country. */
    public void finishUpdate() {
        // mc_origin_id records the first owner. A province already in the game is skipped. A
        // province whose country has no row in the game gets none, so prepareData must run first.
        db.execSQL("insert into mp (mc_id, pr_id, mc_origin_id) select mc._id, pr._id, mc._id from pr"
                + " join mc on mc.co_id = pr.co_id and mc.ma_id = ?"
                + " where not exists (select 1 from mp as o join mc as m on m._id = o.mc_id"
                + " where o.pr_id = pr._id and m.ma_id = ?)", new Object[]{gameId, gameId});
    }

    /** The province of that row passes from one country's row to another's. */
    public void swapOwner(long provinceRowId, long fromRowId, long toRowId) {
        // The from row in the where clause makes this do nothing when the province is no longer
        // held by that row.
        db.execSQL("update mp set mc_id = ? where _id = ? and mc_id = ?", new Object[]{toRowId, provinceRowId, fromRowId});
    }

    /** Every province that one country's row holds in the game passes to another's. */
    public void updateOwner(long fromRowId, long toRowId, long game) {
        // The game check leaves rows of other games untouched even if fromRowId belongs to one.
        db.execSQL("update mp set mc_id = ? where mc_id = ? and mc_id in (select _id from mc where ma_id = ?)",
                new Object[]{toRowId, fromRowId, game});
    }

    /**
     * The country's row in the game is linked to its row in a range (another game): it takes that
     * row's level and the provinces that row holds there.
     */
    public void addLink(long rowId, long game, int level, long rangeRowId) {
        db.execSQL("update mc set mc_level = ? where _id = ? and ma_id = ?", new Object[]{level, rowId, game});
        // Only this game's rows change. rangeRowId is looked up in mp with no game filter.
        db.execSQL("update mp set mc_id = ? where mc_id in (select _id from mc where ma_id = ?)"
                + " and pr_id in (select pr_id from mp where mc_id = ?)", new Object[]{rowId, game, rangeRowId});
    }

    /** The country's row in the game is in no range: level 0, and it holds the country's own provinces. */
    public void removeLink(long countryId, long rowId, long game) {
        db.execSQL("update mc set mc_level = 0 where _id = ? and ma_id = ?", new Object[]{rowId, game});
        // The country's provinces come back to this row even from other countries' rows in the
        // game.
        db.execSQL("update mp set mc_id = ? where pr_id in (select _id from pr where co_id = ?)"
                + " and mc_id in (select _id from mc where ma_id = ?)", new Object[]{rowId, countryId, game});
    }

    /** The present score of each country of the game that can hold provinces: {country id, provinces}. */
    public List computeValue() {
        List values = new ArrayList();
        // Only countries of the two major kinds are scored. One holding nothing still gets a row
        // with 0 from the count subquery.
        Cursor cursor = db.rawQuery("select mc.co_id, (select count(*) from mp where mp.mc_id = mc._id)"
                + " from mc join co on co._id = mc.co_id where mc.ma_id = ? and co.co_mode in (?, ?) order by mc._id",
                args(gameId, MapShape.KIND_MAJOR, MapShape.KIND_MAJOR_ALT));
        while (cursor.moveToNext()) {
            values.add(new long[]{cursor.getLong(0), cursor.getLong(1)});
        }
        cursor.close();
        return values;
    }

    /** The values of computeValue become the game's present scores. */
    public void applyValue(List values) {
        // Old scores go first, so a country missing from values is left with no stale score.
        db.execSQL("delete from sc where ma_id = ? and sc_level = 0", new Object[]{gameId});
        for (int i = 0; i < values.size(); i++) {
            long[] value = (long[]) values.get(i);
            db.execSQL("insert into sc (ma_id, co_id, sc_level, sc_value) values (?, ?, 0, ?)",
                    new Object[]{gameId, value[0], value[1]});
        }
    }
}
