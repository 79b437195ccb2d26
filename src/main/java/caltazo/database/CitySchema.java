package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the schema of the table "mp": a province (pr_id) in a game, with the "mc" rows of its present (mc_id) and first (mc_origin_id) owner.
 */
public abstract class CitySchema {
	/**
	 * Any exception is swallowed, as in CountryTable.
	 */
	public static void createTable(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS lets this run on every open without error. SQLite enforces the foreign
			// keys only on connections that switch them on.
			db.execSQL("CREATE TABLE IF NOT EXISTS mp (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "mc_id INTEGER NOT NULL, " //
					+ "pr_id INTEGER NOT NULL, " //
					+ "mc_origin_id INTEGER NOT NULL, " //
					+ " FOREIGN KEY(mc_id) REFERENCES mc(_id)," //
					+ " FOREIGN KEY(pr_id) REFERENCES pr(_id)," //
					+ " FOREIGN KEY(mc_origin_id) REFERENCES mc(_id)" //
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
