package caltazo.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes the database's own log, table "ve".
 */
public class HintTable {
	private SQLiteDatabase database;

	public HintTable(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * A line that cannot be written is dropped.
	 */
	public void log(LogEntry entry) {
		ContentValues values = new ContentValues();
		values.put("ve_text", entry.getText());
		values.put("ve_time", entry.getTime());
		// SQLiteDatabase.insert returns -1 on a failed insert; the result is ignored, which is how
		// the line is dropped.
		database.insert("ve", null, values);
	}
}
