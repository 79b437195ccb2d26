/*
 * Creates the co table with its unique indexes and migrates older schemas by adding the columns
 * each version lacked. createTable and upgradeTable each run their statements inside a single try
 * block whose catch ignores every exception, so the first failing statement quietly skips all the
 * statements after it.
 */
package caltazo.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class CountryTable {
	public static void createTable(SQLiteDatabase db) {
		String sql = null;
		try {
			// Nearly every column is NOT NULL with a default, so only co_code, co_mode and
			// co_res_name must be given on insert; co_flag_file alone may hold NULL.
			sql = "CREATE TABLE IF NOT EXISTS co (" //
					+ "_id INTEGER PRIMARY KEY, " //
					+ "co_code TEXT UNIQUE NOT NULL," //
					+ "co_mode INTEGER NOT NULL," //
					+ "co_res_name TEXT NOT NULL," //
					+ "co_type INTEGER NOT NULL DEFAULT 0," //
					+ "co_res_flag INTEGER NOT NULL DEFAULT 0," //
					+ "co_custom_name TEXT NOT NULL DEFAULT ''," //
					+ "co_custom_flag TEXT NOT NULL DEFAULT ''," //
					+ "co_custom_color TEXT NOT NULL DEFAULT ''," //
					+ "co_custom_code TEXT NOT NULL DEFAULT ''," //
					+ "co_neighbors TEXT NOT NULL DEFAULT ''," //
					+ "co_province_central TEXT NOT NULL DEFAULT ''," //
					+ "co_continent INTEGER NOT NULL DEFAULT 0," //
					+ "co_flag_file BLOB NULL DEFAULT NULL," //
					+ "co_res_draw_flag_name TEXT NOT NULL DEFAULT ''," //
					+ "co_capital TEXT NOT NULL DEFAULT ''," //
					+ "co_name_capital TEXT NOT NULL DEFAULT ''," //
					+ "ma_id INTEGER NOT NULL DEFAULT 0," //
					+ "co_status INTEGER NOT NULL DEFAULT 0" //
					+ ");";
			db.execSQL(sql);

			// Has no IF NOT EXISTS, so when this index already exists the statement throws and the
			// catch ends the method.
			sql = "CREATE UNIQUE INDEX idx_co__co_code ON co (co_code ASC)";
			db.execSQL(sql);

			// Unique indexes on co_custom_name and co_custom_code mean no two rows may share a
			// value, and that includes the '' default.
			sql = "CREATE UNIQUE INDEX idx_co__co_custom_name ON co (co_custom_name ASC)";
			db.execSQL(sql);

			sql = "CREATE UNIQUE INDEX idx_co__co_custom_code ON co (co_custom_code ASC)";
			db.execSQL(sql);

		} catch (Exception ex) {
		}
	}

	public static void upgradeTable(SQLiteDatabase db, int fromVersion, int toVersion) {
		String sql = null;
		try {
			// Steps are cumulative. An upgrade from version 9 adds co_name_capital, then ma_id and
			// co_status, while one from version 1 runs every step. toVersion does not limit which
			// steps run.
			if (fromVersion <= 1) {
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_continent INTEGER NOT NULL DEFAULT 0";
				db.execSQL(sql);
			}

			if (fromVersion <= 2) {
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_flag_file BLOB NULL DEFAULT NULL";
				db.execSQL(sql);
			}

			if (fromVersion <= 2) {
				// Columns added here allow NULL, unlike the NOT NULL definitions in createTable,
				// so upgraded and freshly created tables differ in nullability.
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_res_draw_flag_name TEXT NULL DEFAULT ''";
				db.execSQL(sql);
			}

			if (fromVersion <= 8) {
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_capital TEXT NULL DEFAULT ''";
				db.execSQL(sql);
			}

			if (fromVersion <= 9) {
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_name_capital TEXT NULL DEFAULT ''";
				db.execSQL(sql);
			}
			if (fromVersion <= 13) {
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN ma_id INTEGER NOT NULL DEFAULT 0";
				db.execSQL(sql);
				sql = "ALTER TABLE co" //
						+ " ADD COLUMN co_status INTEGER NOT NULL DEFAULT 0";
				db.execSQL(sql);
			}
		} catch (Exception ex) {
		}
	}
}
