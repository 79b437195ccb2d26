/*
 * Storage contract for the game's data: lookups by id or code, queries that take a condition array
 * and return a raw list, save methods that return a row id, deletes, and two bulk steps that build
 * or upgrade all data while reporting through a progress callback. SqliteGameStore implements it
 * over one SQLite database.
 */
package caltazo.database;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import eu.valriza.game.caltazo.SplashActivity;

import java.util.List;

public interface GameStore {
	SQLiteDatabase getDatabase();

	Bitmap loadBitmap(long id, int width, int height, boolean stretch);

	void clearStats(String[] args);

	/**
	 * In SqliteGameStore, an id of 0 inserts and returns the new id; any other id updates and is
	 * returned unchanged.
	 */
	long saveGameRecord(GameRecord progress);

	void deleteProgress(GameRecord progress);

	void removeProgressByNames(String[] args);

	Country getLocation(long id);

	Province findChapter(String code);

	Country findLocation(String code);

	List queryCountries(String[] args);

	long saveLocation(Country location);

	List queryGameRecords(String[] args);

	List queryCountryRecords(String[] args);

	PolygonSet loadStats(String[] args);

	void executeDeleteStatement(String[] args);

	void deleteRoute(CountryRecord route);

	void deleteLocation(Country location);

	void executeUpdateStatement(String[] args);

	void executeCacheStatement(String[] args);

	GameRecord findProgress(String progressName);

	long saveChapter(Province chapter);

	List queryAnswers(String[] args);

	List listTransitionsByKey(String[] args);

	long saveRoute(CountryRecord route);

	List listStats(String[] args);

	/**
	 * Upgrades existing data when its stored data version differs; the SQLite implementation also
	 * tells its load listener the data is ready.
	 */
	void updateDatabase(SplashActivity.LoadCallbacks.ProgressCallback progressCallback);

	/**
	 * Fills an empty store from the resource arrays.
	 */
	void seedDatabase(SplashActivity.LoadCallbacks.ProgressCallback progressCallback);

	List queryProvinces(String[] args);

	void executeSettingStatement(String[] args);

	void executeLinkStatement(String[] args);

	GameRecord getProgress(long id);

	Setting findVersion(String versionName);

	long saveTransition(Answer transition);
}
