package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the score table "sc" (ProvinceLinkDao).
 */
public abstract class ScoreSchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS sc (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "ma_id INTEGER NOT NULL, " //
					+ "co_id INTEGER NOT NULL DEFAULT 0," //
					+ "pr_id INTEGER NOT NULL DEFAULT 0," //
					+ "sc_level INTEGER NOT NULL DEFAULT 0," //
					+ "sc_value INTEGER NOT NULL DEFAULT 0" //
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
