/*
 * Creates the pr table, tied to co by its co_id foreign key, with a unique index on pr_code, and
 * adds the two later columns on upgrade.
 */
package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class ProvinceTable {
	public static void createTable(SQLiteDatabase db) {
		String sql = null;
		try {
			sql = "CREATE TABLE IF NOT EXISTS pr ("//
					+ "_id INTEGER PRIMARY KEY, "//
					+ "pr_code TEXT UNIQUE NOT NULL,"//
					+ "co_id INTEGER NOT NULL, "//
					+ "pr_mode INTEGER NOT NULL, "//
					+ "pr_name TEXT NOT NULL DEFAULT '',"//
					+ "pr_continent INTEGER NOT NULL DEFAULT 0,"//
					+ "pr_custom_name TEXT NOT NULL DEFAULT '',"//
					+ " FOREIGN KEY("//
					+ "co_id) REFERENCES "//
					+ "co(_id) "//
					+ ");";
			db.execSQL(sql);

			sql = "CREATE UNIQUE INDEX idx_pr__pr_code ON "//
					+ "pr (pr_code"
					+ " ASC)";
			db.execSQL(sql);

		} catch (Exception ex) {
		}
	}

	/**
	 * Unlike createTable, this method has no try block, so a failing ALTER, such as one adding a
	 * column that already exists, propagates to the caller. From version 2, only pr_custom_name is
	 * added.
	 */
	public static void upgradeTable(SQLiteDatabase db, int fromVersion,
			int toVersion) {
		String sql = null;
		if (fromVersion <= 1) {
			sql = "ALTER TABLE pr" //
					+ " ADD COLUMN pr_continent INTEGER NOT NULL DEFAULT 0";
			db.execSQL(sql);
		}
		if (fromVersion <= 2) {
			sql = "ALTER TABLE pr" //
					+ " ADD COLUMN pr_custom_name TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
		}
	}
}
