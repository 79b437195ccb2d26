package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the settings table "se", one value per key (VersionDao).
 */
public abstract class SettingsSchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS se (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "se_key TEXT UNIQUE NOT NULL," //
					+ "se_created INTEGER NOT NULL DEFAULT 0," //
					+ "se_modified INTEGER NOT NULL DEFAULT 0," //
					+ "se_value TEXT NOT NULL DEFAULT ''" //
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
