/*
 * Implements GameStore over one writable SQLite database opened through MapDatabaseHelper, handing
 * each lookup, list, save and delete to a per-table DAO built on that database. Every save method
 * follows one rule: an id of 0 means a new row to insert, any other id an update, and the row id
 * is returned either way. seedDatabase builds all rows from the country and province resource
 * arrays in a chain of transactions. updateDatabase compares the stored VERSION_DATA_DB setting
 * with 14 and, when they differ, reconciles existing rows with those arrays. Both end in
 * updateVersion, which resyncs rows and stores 14, and then notify the load listener.
 */
package caltazo.database;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.graphics.Bitmap;
import android.os.Handler;

import eu.valriza.game.caltazo.MapLoader;
import eu.valriza.game.caltazo.SplashActivity;
import eu.valriza.game.caltazo.R;
import app.util.DateUtils;
import app.util.AppUtils;

import java.util.List;

public class SqliteGameStore implements GameStore {

	private Context context;

	/**
	 * Told onStale after seeding and onReady after updateDatabase; it may be null, and each call
	 * checks for that.
	 */
	private MapLoader.LoadListener listener;
	/**
	 * The helper is kept so seedDatabase and updateDatabase can ask it for the writable database
	 * again; database is the handle every DAO below was built on.
	 */
	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	/**
	 * One DAO per table, all created in the constructor on database; field names differ from the
	 * DAO types, e.g. progress holds a MapCountryDao and stats a ProvinceLinkDao.
	 */
	private CountryDao locations;
	private ChapterTable chapters;
	private MapCountryDao progress;
	private MapDao routes;
	private LinkDao transitions;

	private HintTable hints;

	private VersionDao versions;

	private ProvinceLinkDao stats;

	/**
	 * Assigns the fields in order; if any step throws, the exception is dropped and every field
	 * not yet assigned stays null.
	 */
	public SqliteGameStore(Context context, Handler handler, MapLoader.LoadListener loadListener) {
		try {
			this.context = context;
			this.listener = loadListener;
			this.helper = new MapDatabaseHelper(this.context, handler, this.listener);
			this.database = this.helper.getWritableDatabase();
			// Makes LIKE comparisons on this connection ignore the case of ASCII letters, for all
			// DAO queries that use LIKE.
			this.database.execSQL("PRAGMA case_sensitive_like=OFF");
			this.locations = new CountryDao(this.database);
			this.chapters = new ChapterTable(this.database);
			this.progress = new MapCountryDao(this.database);
			this.routes = new MapDao(this.database);
			this.transitions = new LinkDao(this.database);
			this.hints = new HintTable(this.database);
			this.versions = new VersionDao(this.database);
			this.stats = new ProvinceLinkDao(this.database);
		} catch (Exception e){
		}


	}

	/**
	 * Binds with no sentinel handling, so -1 is stored as an ordinary number.
	 */
	public static void bindValue(SQLiteProgram prog, int column, Object val) {
		bindValueIgnoringSentinel(prog, column, val, false);
	}

	// With ignoreSentinel set, a numeric value of -1 is bound as NULL.
	public static void bindValueIgnoringSentinel(SQLiteProgram prog, int column, Object val, boolean ignoreSentinel) {
		if (val == null) {
			prog.bindNull(column);
		} else {
			// Type order matters: Double and Float are caught before the general Number branch,
			// which would cut off their fraction through longValue; Integer, Long, Short and other
			// Numbers bind as long.
			if ((val instanceof Double)
					|| (val instanceof Float)) {
				prog.bindDouble(column, ((Number) val).doubleValue());
			} else if (val instanceof Number) {
				// Example: an Integer -1 with ignoreSentinel true gives longValue -1L, equal to
				// -1L, so NULL is bound; with false the same value binds as -1.
				if ((ignoreSentinel)
						&& (((Number) val).longValue() == -1L)) {
					prog.bindNull(column);
				} else {
					prog.bindLong(column, ((Number) val).longValue());
				}
			} else if (val instanceof Boolean) {
				// Booleans are stored as integers: true as 1, false as 0.
				long x;
				if (((Boolean) val).booleanValue()) {
					x = 1L;
				} else {
					x = 0L;
				}
				prog.bindLong(column, x);
			} else if (val instanceof byte[]) {
				prog.bindBlob(column, (byte[]) val);
			} else {
				// Any other object, such as a String, binds as its toString() text.
				prog.bindString(column, val.toString());
			}
		}
	}

	/**
	 * Deletes a chapter together with its transition rows: the rows matching condition "03" and
	 * the chapter id are removed first, then the chapter; an unknown code changes nothing.
	 */
	private void deleteChapterByCode(ChapterTable chapters, LinkDao trans, String code) {
		Province chapter = chapters.find(code);
		if (chapter != null) {
			String[] conds = new String[2];
			conds[0] = "03";
			conds[1] = AppUtils.longToString(chapter.getId());
			trans.removeWhere(conds);
			chapters.delete(chapter);
		}
	}

	/**
	 * Last step of both seeding and upgrading: resyncs locations and chapter names from resources,
	 * then records data version 14 under VERSION_DATA_DB. An existing setting gets a new value and
	 * modified time; otherwise one is inserted with the same timestamp for both times. The setting
	 * goes through this.versions, built on the store's own database, not through db.
	 */
	private void updateVersion(SQLiteDatabase db) {
		syncDatabaseTables(this.context, db);
		syncChapterNames(this.context, db);
		long time = DateUtils.currentTimeMillis();
		Setting version = this.versions.findByKey("VERSION_DATA_DB");
		if (version != null) {
			version.setValue(AppUtils.intToString(14));
			version.setModifiedTime(time);
			this.versions.update(version);
		} else {
			this.versions.insert(new Setting("VERSION_DATA_DB", time, time, AppUtils.intToString(14)));
		}
	}

	/**
	 * Patches location rows that already exist from R.array.country_array: fills gaps and applies
	 * non-empty resource values, and writes a row only when isSql shows a change. Resource codes
	 * with no row are skipped, and any exception ends the pass without being reported.
	 */
	private void syncDatabaseTables(Context context, SQLiteDatabase db) {
		try{
			Resources resources = context.getResources();
			TypedArray locations = resources.obtainTypedArray(R.array.country_array);
			CountryDao locDao = new CountryDao(db);
			ChapterTable tbl = new ChapterTable(db);
			for (int i = 0; i < locations.length(); i++) {
				TypedArray location = resources.obtainTypedArray(locations.getResourceId(i, 0));
				boolean isSql = false;
				// Resource positions read here: 0 code, 2 color, 5 flag drawable, 7 neighbors, 8
				// province code.
				String locCode = location.getString(0);
				String c = location.getString(2);
				int resId = location.getResourceId(5, 0);
				String neighbors = location.getString(7);
				String provinceCode = location.getString(8);
				Country loc = locDao.findByCode(locCode);
				if (loc != null) {
					// A missing flag resource reads as 0 and leaves the stored flag unchanged.
					if (resId > 0) {
						if (loc.getResFlag() != resId) {
							loc.setResFlag(resId);
							isSql = true;
						}
					}
					// The color is only filled in when the stored one is empty; a different
					// non-empty color is kept.
					if (!loc.getCustomColor().equals(c)) {
						if (loc.getCustomColor().equals("")) {
							isSql = true;
							loc.setCustomColor(c);
						}
					}
					// Empty resource values never clear the stored neighbors or province code;
					// only a non-empty value that differs replaces them.
					if (!neighbors.equals("")) {
						if (!loc.getNeighbors().equals(neighbors)) {
							isSql = true;
							loc.setNeighbors(neighbors);
						}
					}
					if (!provinceCode.equals("")) {
						if (!loc.getProvinceCentral().equals(provinceCode)) {
							isSql = true;
							loc.setProvinceCentral(provinceCode);
						}
					}
					// Fallback for a province code that is still empty: the chapter coded as the
					// location code plus "01", e.g. location L_XX looks up L_XX01, if that chapter
					// exists.
					if (loc.getProvinceCentral().equals("")) {
						Province chapter = tbl.find(locCode + "01");
						if (chapter != null) {
							isSql = true;
							loc.setProvinceCentral(chapter.getCode());
						}
					}
					if (isSql) {
						locDao.update(loc);
					}
				}
				location.recycle();
			}
			locations.recycle();
		} catch (Exception e){
		}
	}

	/**
	 * Renames a chapter to the name at resource position 2 only while its stored name still equals
	 * its code, so names that already differ are kept; codes with no chapter row are skipped.
	 */
	private void syncChapterNames(Context context, SQLiteDatabase db) {
		try{
			Resources resources = context.getResources();
			TypedArray chapters = resources.obtainTypedArray(R.array.province_array);
			ChapterTable tbl = new ChapterTable(db);
			for (int i = 0; i < chapters.length(); i++) {
				TypedArray chapter = resources.obtainTypedArray(chapters.getResourceId(i, 0));
				String chapterCode = chapter.getString(0);
				String chapterName = chapter.getString(2);
				Province chapter2 = tbl.find(chapterCode);
				if ((chapter2 != null) &&
						(chapter2.getName().equals(chapter2.getCode()))) {
					chapter2.setName(chapterName);
					tbl.update(chapter2);
				}
				chapter.recycle();
			}
			chapters.recycle();
		} catch (Exception e){
		}
	}

	/**
	 * In one transaction, for each game record returned by the condition {"00","00"}, clears its
	 * route rows with condition "01", then its transition rows with "07" for type 1 records or
	 * "08" for any other type.
	 */
	private void convertProgress(SQLiteDatabase db, MapCountryDao progressesDao, MapDao routesDao, LinkDao transitionsDao, HintTable hintsTbl) {
		db.beginTransaction();

		List<GameRecord> progresses = progressesDao.list(new String[]{"00", "00"});
		for(int i = 0; i < progresses.size(); i++) {
			GameRecord prog = (GameRecord)progresses.get(i);
			routesDao.clearWhere(new String[]{"01", AppUtils.longToString(prog.getId())});
			if (prog.getType() == 1) {
				transitionsDao.clearWhere(new String[]{"07", AppUtils.longToString(prog.getId())});
			} else {
				transitionsDao.clearWhere(new String[]{"08", AppUtils.longToString(prog.getId())});
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns the first stats row matching the conditions.
	 */
	@Override
	public PolygonSet loadStats(String[] conds) {
		return this.stats.findFirst(conds);
	}

	@Override
	public SQLiteDatabase getDatabase() {
		return this.database;
	}

	@Override
	public GameRecord getProgress(long id) {
		return this.progress.findById(id);
	}

	@Override
	public void deleteRoute(CountryRecord route) {
		this.routes.delete(route);
	}

	/**
	 * Id 0 marks a record never stored: insert returns the new row id. Any other id is updated in
	 * place and returned as is, so callers get a usable id in both cases.
	 */
	@Override
	public long saveGameRecord(GameRecord progress) {
		long id;
		if (progress.getId() == 0L) {
			id = this.progress.insert(progress);
		} else {
			this.progress.update(progress);
			id = progress.getId();
		}
		return id;
	}

	@Override
	public Country findLocation(String code) {
		return this.locations.findByCode(code);
	}

	@Override
	public void executeUpdateStatement(String[] conds) {
		this.transitions.clearWhere(conds);
	}

	@Override
	public List queryAnswers(String[] conds) {
		return this.transitions.list(conds);
	}

	/**
	 * Builds all game data from resources in six transactions, each using rows committed by the
	 * ones before: locations, chapters linked to their location, one game record, one route per
	 * location for that record, one answer per chapter, then filled-in province codes and
	 * capitals. The callback gets 0, 20, 50, 70, 90, 95 and 100, and the listener gets onStale at
	 * the end.
	 */
	@Override
	public void seedDatabase(SplashActivity.LoadCallbacks.ProgressCallback progressCallback) {
		SQLiteDatabase db = this.helper.getWritableDatabase();
		String message = this.context.getResources().getString(R.string.msg_creating_data);
		progressCallback.onProgress(new String[] {AppUtils.intToString(0), message});
		Resources resources = this.context.getResources();
		CountryDao locDao = new CountryDao(db);
		ChapterTable chapterDao = new ChapterTable(db);
		MapCountryDao progressDao = new MapCountryDao(db);
		MapDao routeDao = new MapDao(db);
		LinkDao transitionDao = new LinkDao(db);
		VersionDao versionDao = new VersionDao(db);
		TypedArray locations = resources.obtainTypedArray(R.array.country_array);
		TypedArray chapters = resources.obtainTypedArray(R.array.province_array);
		db.beginTransaction();
		for (int i = 0; i < locations.length(); i++) {
			TypedArray location = resources.obtainTypedArray(locations.getResourceId(i, 0));
			// The name at position 9 is kept only if AppUtils.getResourceString resolves it to
			// non-empty text; otherwise resName becomes "", so an unresolved name is stored empty.
			String resName = location.getString(9);
			String resName2 = "";
			if (!resName.equals("")) {
				resName2 = AppUtils.getResourceString(this.context, resName);
			}
			if (resName2.equals("")) {
				resName = "";
			}
			int countryMode = location.getInt(1, 0);
			int resFlag = location.getResourceId(5, 0);
			String customColor = location.getString(2);
			// resCode is the code with each "L_" removed, e.g. "L_XY" becomes "XY".
			String resCode = location.getString(0).replace("L_", "");
			String provinceCode = location.getString(8);
			String resDrawFlagName = location.getString(11);
			String capital = location.getString(12);
			String nameCapital = location.getString(13);
			// New rows start with id 0 so the DAO assigns one; the seventh argument is the code
			// behind a fixed prefix.
			locDao.insert(new Country(0L, location.getString(0), countryMode, resName, 0, resFlag, "<@$%*%$@>" + location.getString(0), "", customColor, resCode, location.getString(7), provinceCode, location.getInt(10, 0), null, capital, nameCapital, "", null, null, "", resDrawFlagName, 0L, 0));
			location.recycle();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		progressCallback.onProgress(AppUtils.intToString(20), message);
		db.beginTransaction();
		for (int i = 0; i < chapters.length(); i++) {
			TypedArray chapter = resources.obtainTypedArray(chapters.getResourceId(i, 0));
			// Chapter position 4 names its location; a chapter whose location has no row is
			// skipped. Position 3 is parsed as an int and position 15 read as the continent.
			Country loc = locDao.findByCode(chapter.getString(4));
			if (loc != null) {
				chapterDao.insert(new Province(0L, chapter.getString(0), loc.getId(), AppUtils.parseInt(chapter.getString(3)), chapter.getString(2), chapter.getInt(15, 0), "", "", "", 0, 0, "", "", "", null, null));
			}
			chapter.recycle();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		progressCallback.onProgress(AppUtils.intToString(50), message);
		db.beginTransaction();
		// One game record of type 1, named from R.string.txt_iterator_map; its id progId ties
		// every route inserted next to it.
		GameRecord progress = new GameRecord(0L, resources.getString(R.string.txt_iterator_map), 1, DateUtils.currentTimeMillis(), 1L, 0, 0, 0, 0);
		long progId = progressDao.insert(progress);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.beginTransaction();
		for (int i = 0; i < locations.length(); i++) {
			TypedArray location = resources.obtainTypedArray(locations.getResourceId(i, 0));
			Country loc = locDao.findByCode(location.getString(0));
			// Every location from the first pass is expected to exist now; a missing one throws a
			// NullPointerException on loc.getId().
			routeDao.insert(new CountryRecord(0L, progId, loc.getId(), "", "", "", 0, 0, "", 0, 0, ""));
			location.recycle();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		progressCallback.onProgress(AppUtils.intToString(70), message);
		db.beginTransaction();
		// Links each chapter to its location's route: routes are listed with {"00","04", progId,
		// location id}, and an Answer is inserted only when exactly one comes back, with the route
		// id in its second and fourth fields and the chapter id in its third.
		for (int i = 0; i < chapters.length(); i++) {
			TypedArray chapter1 = resources.obtainTypedArray(chapters.getResourceId(i, 0));
			Entity chpt = chapterDao.find(chapter1.getString(0));
			Entity loc1 = locDao.findByCode(chapter1.getString(4));
			List routes = null;
			if (loc1 != null) {
				String[] conds1 = new String[4];
				conds1[0] = "00";
				conds1[1] = "04";
				conds1[2] = AppUtils.longToString(progId);
				conds1[3] = AppUtils.longToString(loc1.getId());
				routes = routeDao.list(conds1);
			}
			if ((routes != null) && (routes.size() == 1)) {
				CountryRecord route = (CountryRecord) routes.get(0);
				transitionDao.insert(new Answer(0L, route.getId(), chpt.getId(), route.getId(), "", ""));
			}
			chapter1.recycle();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		progressCallback.onProgress(AppUtils.intToString(90), message);
		db.beginTransaction();
		// Fills an empty province code and an empty capital with the code of the location code
		// plus "01" chapter, writing the row once when either was empty and that chapter exists.
		for (int i = 0; i < locations.length(); i++) {
			TypedArray location = resources.obtainTypedArray(locations.getResourceId(i, 0));
			String locCode = location.getString(0);
			Country loc = locDao.findByCode(locCode);
			if ((loc != null) &&
					((loc.getProvinceCentral().equals("")) || (loc.getCapital().equals("")))) {
				Province chapter = chapterDao.find(locCode + "01");
				if (chapter != null) {
					if (loc.getProvinceCentral().equals("")) {
						loc.setProvinceCentral(chapter.getCode());
					}
					if (loc.getCapital().equals("")) {
						loc.setCapital(chapter.getCode());
					}
					locDao.update(loc);
				}
			}
			location.recycle();
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		locations.recycle();
		chapters.recycle();

		progressCallback.onProgress(AppUtils.intToString(95), message);
		// Runs outside these transactions and stores version 14, so a later updateDatabase finds
		// nothing to upgrade.
		updateVersion(db);

		progressCallback.onProgress(AppUtils.intToString(100), message);
		if (listener != null)
			listener.onStale();
	}

	@Override
	public void executeDeleteStatement(String[] conds) {
		this.stats.removeWhere(conds);
	}

	@Override
	public Province findChapter(String code) {
		return this.chapters.find(code);
	}

	@Override
	public Setting findVersion(String name) {
		return this.versions.findByKey(name);
	}

	@Override
	public void deleteProgress(GameRecord progress) {
		this.progress.delete(progress);
	}

	@Override
	public List queryCountries(String[] conds) {
		return this.locations.findMatching(conds);
	}

	@Override
	public void executeCacheStatement(String[] conds) {
		this.transitions.removeWhere(conds);
	}

	@Override
	public long saveRoute(CountryRecord route) {
		long id;
		if (route.getId() == 0L) {
			id = this.routes.insert(route);
		} else {
			this.routes.update(route);
			id = route.getId();
		}
		return id;
	}

	@Override
	public List queryProvinces(String[] conds) {
		return this.chapters.list(conds);
	}

	@Override
	public long saveChapter(Province chapter) {
		long id;
		if (chapter.getId() == 0L) {
			id = this.chapters.insert(chapter);
		} else {
			this.chapters.update(chapter);
			id = chapter.getId();
		}
		return id;
	}

	@Override
	public void deleteLocation(Country location) {
		this.locations.delete(location);
	}

	@Override
	public void removeProgressByNames(String[] conds) {
		this.progress.removeWhere(conds);
	}

	@Override
	public List listStats(String[] conds) {
		return this.stats.list(conds);
	}

	@Override
	public void executeSettingStatement(String[] conds) {
		this.routes.removeWhere(conds);
	}

	@Override
	public void clearStats(String[] conds) {
		this.stats.clearWhere(conds);
	}

	@Override
	public GameRecord findProgress(String progressName) {
		return this.progress.find(progressName);
	}

	@Override
	public List queryGameRecords(String[] conds) {
		return this.progress.list(conds);
	}

	@Override
	public List queryCountryRecords(String[] conds) {
		return this.routes.list(conds);
	}

	@Override
	public long saveLocation(Country location) {
		long id;
		if (location.getId() == 0L) {
			id = this.locations.insert(location);
		} else {
			this.locations.update(location);
			id = location.getId();
		}
		return id;
	}

	/**
	 * Upgrades only when a VERSION_DATA_DB setting exists and its value is not "14"; with no
	 * setting, or already at 14, it only calls onReady. The upgrade reconciles locations, then
	 * chapters, with the resource arrays, clears progress links through convertProgress, and ends
	 * in updateVersion so the same upgrade is not run twice.
	 */
	@Override
	public void updateDatabase(SplashActivity.LoadCallbacks.ProgressCallback progressCallback) {
		SQLiteDatabase db = this.helper.getWritableDatabase();
		Setting version = this.versions.findByKey("VERSION_DATA_DB");
		if (version != null) {
			if (!version.getValue().equals(AppUtils.intToString(14))) {
				int index;
				int provinceContinent;
				// dataVersion <= 0 selects the legacy cleanups below; a value that does not parse
				// reads as 0 and lands here too.
				int dataVersion = AppUtils.parseInt(version.getValue());
				String message = this.context.getResources().getString(R.string.msg_updating_data);
				progressCallback.onProgress(new String[] {AppUtils.intToString(0), message});
				Resources resources = this.context.getResources();
				TypedArray locations = resources.obtainTypedArray(R.array.country_array);
				TypedArray chapters = resources.obtainTypedArray(R.array.province_array);
				db.beginTransaction();
				// First pass, for codes that have no row yet: if exactly one location matches
				// {"00","06", stripped code} and no row has the full code, that row's custom code
				// becomes "X" plus the stripped code, e.g. "L_XY" gives "XXY".
				for (int i = 0; i < locations.length(); i++) {
					TypedArray location = resources.obtainTypedArray(locations.getResourceId(i, 0));
					String[] conds = new String[3];
					conds[0] = "00";
					conds[1] = "06";
					conds[2] = location.getString(0).replace("L_", "");
					Country loc = null;
					List locations1 = this.locations.findMatching(conds);
					if (locations1.size() == 1) {
						loc = (Country) locations1.get(0);
					}
					Country loc_1 = this.locations.findByCode(location.getString(0));
					if ((loc_1 == null) && (loc != null)) {
						loc.setCustomCode("X" + conds[2]);
						this.locations.update(loc);
					}
					location.recycle();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				progressCallback.onProgress(AppUtils.intToString(20), message);
				db.beginTransaction();
				// Second pass: inserts each location whose code has no row, built as in
				// seedDatabase, and otherwise copies flag, continent, neighbors, province code,
				// name, draw flag name, capital and capital name from the resource, writing only
				// if one differed. Unlike syncDatabaseTables, empty resource values overwrite
				// stored ones here.
				for (int i = 0; i < locations.length(); i++) {
					TypedArray location1 = resources.obtainTypedArray(locations.getResourceId(i, 0));
					String resName = location1.getString(9);
					String resName_1 = "";
					if (!resName.equals("")) {
						resName_1 = AppUtils.getResourceString(this.context, resName);
					}
					if (resName_1.equals("")) {
						resName = "";
					}
					String locCode = location1.getString(0);
					int countryMode = location1.getInt(1, 0);
					int resFlag = location1.getResourceId(5, 0);
					String customColor = location1.getString(2);
					String locResCode = location1.getString(0).replace("L_", "");
					String provinceCode = location1.getString(8);
					String neighbors = location1.getString(7);
					int continent = location1.getInt(10, 0);
					String resDrawFlagName = location1.getString(11);
					String capital = location1.getString(12);
					String nameCapital = location1.getString(13);
					Country loc_0 = this.locations.findByCode(locCode);
					if (loc_0 == null) {
						this.locations.insert(new Country(0L, locCode, countryMode, resName, 0, resFlag, "<@$%*%$@>" + location1.getString(0), "", customColor, locResCode, neighbors, provinceCode, continent, null, capital, nameCapital, "", null, null, "", resDrawFlagName, 0L, 0));
					} else {
						boolean isSql = false;
						if (loc_0.getResFlag() != resFlag) {
							loc_0.setResFlag(resFlag);
							isSql = true;
						}
						if (loc_0.getContinent() != continent) {
							loc_0.setContinent(continent);
							isSql = true;
						}
						if (!loc_0.getNeighbors().equals(neighbors)) {
							loc_0.setNeighbors(neighbors);
							isSql = true;
						}
						if (!loc_0.getProvinceCentral().equals(provinceCode)) {
							loc_0.setProvinceCentral(provinceCode);
							isSql = true;
						}
						if (!loc_0.getResName().equals(resName)) {
							loc_0.setResName(resName);
							isSql = true;
						}
						if (!loc_0.getResDrawFlagName().equals(resDrawFlagName)) {
							loc_0.setResDrawFlagName(resDrawFlagName);
							isSql = true;
						}
						if (!loc_0.getCapital().equals(capital)) {
							loc_0.setCapital(capital);
							isSql = true;
						}
						if (!loc_0.getNameCapital().equals(nameCapital)) {
							loc_0.setNameCapital(nameCapital);
							isSql = true;
						}
						if (isSql) {
							this.locations.update(loc_0);
						}
					}
					location1.recycle();
				}

				db.setTransactionSuccessful();
				db.endTransaction();
				// Chapters dropped from older data versions
				if (dataVersion <= 0) {
					// split drops the trailing empty entry, so this yields seven codes, each
					// deleted with its transitions outside any transaction.
					String chpCodes = "L_AF06#L_AF07#L_AF11#L_TM03#L_PK01#L_ES12#L_TR07#";
					String[] chpCodeArray = chpCodes.split("#");
					if (chpCodeArray.length > 0) {
						for (index = 0; index < chpCodeArray.length; index++) {
							String chpCode = chpCodeArray[index];
							deleteChapterByCode(this.chapters, this.transitions, chpCode);
						}
					}
				}
				// Pairs of chapter code and new flag, separated by '%'
				if (dataVersion <= 0) {
					// Two pairs: L_TM01 gets custom flag L_TM14 and L_TM02 gets L_TM01; an entry
					// without exactly one '%', or with an unknown chapter, is skipped.
					String keyValues = "L_TM01%L_TM14#L_TM02%L_TM01#";
					String[] kvArray = keyValues.split("#");
					if (kvArray.length > 0) {
						for (index = 0; index < kvArray.length; index++) {
							String keyValue = kvArray[index];
							String[] sArray = keyValue.split("%");
							if (sArray.length == 2) {
								String chpCode = sArray[0];
								String picName = sArray[1];
								Province chp = this.chapters.find(chpCode);
								if (chp != null) {
									chp.setCustomFlag(picName);
									this.chapters.update(chp);
								}
							}
						}
					}
				}
				// Inserts a missing chapter only when resource position 13 names a previous
				// chapter and its location exists, then looks the new row up by code and clears
				// transitions with condition "05", its id and the previous chapter's id.
				db.beginTransaction();
				for (int i = 0; i < chapters.length(); i++) {
					TypedArray chapter = resources.obtainTypedArray(chapters.getResourceId(i, 0));
					String chpCode = chapter.getString(0);
					Province chp = this.chapters.find(chpCode);
					String prevCode = chapter.getString(13);
					if ((chp == null) && (prevCode.length() > 0)) {
						Country loc = this.locations.findByCode(chapter.getString(4));
						if (loc != null) {
							this.chapters.insert(new Province(0L, chpCode, loc.getId(), AppUtils.parseInt(chapter.getString(3)), chapter.getString(2), chapter.getInt(15, 0), "", "", "", 0, 0, "", "", "", null, null));
							Entity chpt = this.chapters.find(chpCode);
							if (chpt != null) {
								Entity prevChp = this.chapters.find(prevCode);
								if (prevChp != null) {
									this.transitions.clearWhere(new String[]{"05", AppUtils.longToString(chpt.getId()), AppUtils.longToString(prevChp.getId())});
								}
							}
						}
					}
					chapter.recycle();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				db.beginTransaction();
				// Same as the pass before, keyed on the previous code at position 14; chapters
				// inserted above are found now and skipped.
				for (int i = 0; i < chapters.length(); i++) {
					TypedArray chapter = resources.obtainTypedArray(chapters.getResourceId(i, 0));
					String chpCode = chapter.getString(0);
					Province chp = this.chapters.find(chpCode);
					String prevCode = chapter.getString(14);
					if ((chp == null) && (prevCode.length() > 0)) {
						Country loc = this.locations.findByCode(chapter.getString(4));
						if (loc != null) {
							this.chapters.insert(new Province(0L, chpCode, loc.getId(), AppUtils.parseInt(chapter.getString(3)), chapter.getString(2), chapter.getInt(15, 0), "", "", "", 0, 0, "", "", "", null, null));
							Entity chpt = this.chapters.find(chpCode);
							if (chpt != null) {
								Entity prevChp = this.chapters.find(prevCode);
								if (prevChp != null) {
									this.transitions.clearWhere(new String[]{"05", AppUtils.longToString(chpt.getId()), AppUtils.longToString(prevChp.getId())});
								}
							}
						}
					}
					chapter.recycle();
				}
				db.setTransactionSuccessful();
				db.endTransaction();

				db.beginTransaction();
				// Final chapter pass: inserts any chapter still missing whose location exists; for
				// existing ones, continent, location and name are compared separately and each
				// change writes the row at once.
				for (int i = 0; i < chapters.length(); i++) {
					TypedArray chapter = resources.obtainTypedArray(chapters.getResourceId(i, 0));
					String chpCode = chapter.getString(0);
					Province chp = this.chapters.find(chpCode);
					provinceContinent = chapter.getInt(15, 0);
					String name = chapter.getString(2);
					Country loc = this.locations.findByCode(chapter.getString(4));
					if (chp == null) {
						if (loc != null)
							this.chapters.insert(new Province(0L, chpCode, loc.getId(), AppUtils.parseInt(chapter.getString(3)), name, provinceContinent, "", "", "", 0, 0, "", "", "", null, null));
					} else {
						if (chp.getContinent() != provinceContinent) {
							chp.setContinent(provinceContinent);
							this.chapters.update(chp);
						}
						// An existing chapter whose location is not found keeps its location.
						if (loc != null && chp.getCountryId() != loc.getId()) {
							chp.setCountryId(loc.getId());
							this.chapters.update(chp);
							// After a chapter moves to another location, transitions are cleared
							// with condition "06", the new location id and the chapter id.
							this.transitions.clearWhere(new String[]{"06", AppUtils.longToString(loc.getId()), AppUtils.longToString(chp.getId())});
						}
						if (!chp.getName().equals(name)) {
							chp.setName(name);
							this.chapters.update(chp);
						}
					}
					chapter.recycle();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				// Opens its own transaction, after all chapter passes have committed.
				convertProgress(db, this.progress, this.routes, this.transitions, this.hints);
				if (dataVersion <= 0)
					deleteChapterByCode(this.chapters, this.transitions, "L_GR05");
				locations.recycle();
				chapters.recycle();

				progressCallback.onProgress(new String[] {AppUtils.intToString(95), message});
				// Storing 14 makes the version check at the top match on the next call, which then
				// goes straight to onReady.
				updateVersion(db);
				progressCallback.onProgress(AppUtils.intToString(100), message);
				if (this.listener != null) {
					this.listener.onReady();
				}
			} else {
				if (this.listener != null) {
					this.listener.onReady();
				}
			}
		} else {
			if (this.listener != null) {
				this.listener.onReady();
			}
		}
	}

	@Override
	public Country getLocation(long id) {
		return this.locations.findById(id);
	}

	@Override
	public Bitmap loadBitmap(long id, int width, int height, boolean stretch) {
		return this.locations.loadFlag(id, width, height, stretch);
	}

	@Override
	public void executeLinkStatement(String[] conds) {
		this.routes.clearWhere(conds);
	}

	@Override
	public List listTransitionsByKey(String[] conds) {
		return this.transitions.listByKey(conds);
	}

	@Override
	public long saveTransition(Answer transition) {
		long id;
		if (transition.getId() == 0L) {
			id = this.transitions.insert(transition);
		} else {
			this.transitions.update(transition);
			id = transition.getId();
		}
		return id;
	}
}
