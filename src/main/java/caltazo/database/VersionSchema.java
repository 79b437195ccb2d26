package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the log table "ve", written through HintTable.
 */
public abstract class VersionSchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS ve (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "ve_text TEXT NOT NULL DEFAULT ''," //
					+ "ve_time INTEGER NOT NULL DEFAULT 0" //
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
