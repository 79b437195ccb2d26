package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the table "mc": a country (co_id) in a game (ma_id).
 */
public abstract class RegionSchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS mc (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "ma_id INTEGER NOT NULL, " //
					+ "co_id INTEGER NOT NULL, " //
					+ "mc_level INTEGER NOT NULL DEFAULT 0," //
					+ " FOREIGN KEY(ma_id) REFERENCES ma(_id)," //
					+ " FOREIGN KEY(co_id) REFERENCES co(_id)" //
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
