package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the game table "ma"; co.ma_id points at it.
 */
public abstract class MapSchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS ma (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "ma_name TEXT NOT NULL DEFAULT ''," //
					+ "ma_type INTEGER NOT NULL DEFAULT 0," //
					+ "ma_time INTEGER NOT NULL DEFAULT 0," //
					+ "ma_position INTEGER NOT NULL DEFAULT 0," //
					+ "ma_level INTEGER NOT NULL DEFAULT 0," //
					+ "ma_saved_state INTEGER NOT NULL DEFAULT 0," //
					+ "ma_state INTEGER NOT NULL DEFAULT 0," //
					+ "ma_option INTEGER NOT NULL DEFAULT 0" //
					+ ");");
		} catch (Exception ex) {
		}
	}

	/**
	 * The table has had all its columns since it was first created, so there is nothing to add.
	 */
	public static void upgradeTable(SQLiteDatabase db, int fromVersion, int toVersion) {
	}
}
