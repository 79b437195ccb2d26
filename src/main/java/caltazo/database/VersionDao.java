package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access for the settings table "se", one value per key.
 */
public class VersionDao {
	private SQLiteDatabase database;

	public VersionDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Returns null when the key is not stored.
	 */
	public Setting findByKey(String key) {
		Setting result = null;
		Cursor cursor = database.rawQuery("select se_key, se_created, se_modified, se_value from se"
				+ " where se_key = ?", new String[]{key});
		if (cursor.moveToFirst()) {
			result = new Setting(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the new row id, or -1 on failure (for example when the key is already stored).
	 */
	public long insert(Setting setting) {
		ContentValues values = new ContentValues();
		values.put("se_key", setting.getKey());
		values.put("se_created", setting.getCreatedTime());
		values.put("se_modified", setting.getModifiedTime());
		values.put("se_value", setting.getValue());
		return database.insert("se", null, values);
	}

	/**
	 * Writes the value and the modified time of the row with the setting's key.
	 */
	public void update(Setting setting) {
		ContentValues values = new ContentValues();
		values.put("se_modified", setting.getModifiedTime());
		values.put("se_value", setting.getValue());
		database.update("se", values, "se_key = ?", new String[]{setting.getKey()});
	}
}
