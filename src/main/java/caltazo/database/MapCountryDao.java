package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the game table "ma".
 */
public class MapCountryDao {
	private SQLiteDatabase database;

	public MapCountryDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * requirement[0] picks the ordering, requirement[1] the filter; the filter values follow.
	 * Orders: "00" _id ascending, "06" position descending (the latest game first). Filters: "00"
	 * none, "01" _id, "03" name, "04" name and state, "05" _id and state, "06" state.
	 */
	public List list(String[] requirement) {
		List result = new ArrayList();

		String sQL = "select _id, ma_name, ma_type, ma_time, ma_position, ma_level,"
				+ " ma_saved_state, ma_state, ma_option from ma where _id is not null";
		// Stays null for filter "00", so nothing is bound; "04" and "05" also need requirement[3].
		String[] args = null;

		if (requirement[1].equals("01")) {
			args = new String[]{requirement[2]};
			sQL += " and _id = ?";
		}
		if (requirement[1].equals("03")) {
			args = new String[]{requirement[2]};
			sQL += " and ma_name = ?";
		}
		if (requirement[1].equals("04")) {
			args = new String[]{requirement[2], requirement[3]};
			sQL += " and ma_name = ? and ma_state = ?";
		}
		if (requirement[1].equals("05")) {
			args = new String[]{requirement[2], requirement[3]};
			sQL += " and _id = ? and ma_state = ?";
		}
		if (requirement[1].equals("06")) {
			args = new String[]{requirement[2]};
			sQL += " and ma_state = ?";
		}

		if (requirement[0].equals("00")) {
			sQL += " order by _id ASC";
		}
		if (requirement[0].equals("06")) {
			// _id DESC orders games with equal positions, newest row first.
			sQL += " order by ma_position DESC, _id DESC";
		}

		Cursor cursor = database.rawQuery(sQL, args);
		if (cursor.moveToFirst()) {
			do {
				result.add(new GameRecord(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
						cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6),
						cursor.getInt(7), cursor.getInt(8)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Null both for no match and for more than one.
	 */
	private GameRecord single(List list) {
		GameRecord result = null;
		if (list.size() == 1) {
			result = (GameRecord) list.get(0);
		}
		return result;
	}

	public GameRecord findById(long id) {
		return single(list(new String[]{"00", "01", String.valueOf(id)}));
	}

	/**
	 * Returns null unless exactly one game has this name.
	 */
	public GameRecord find(String name) {
		return single(list(new String[]{"00", "03", name}));
	}

	private ContentValues values(GameRecord entity) {
		ContentValues values = new ContentValues();
		values.put("ma_name", entity.getName());
		values.put("ma_type", entity.getType());
		values.put("ma_time", entity.getTime());
		values.put("ma_position", entity.getPosition());
		values.put("ma_level", entity.getLevel());
		values.put("ma_saved_state", entity.getSavedState());
		values.put("ma_state", entity.getState());
		values.put("ma_option", entity.getOption());
		return values;
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(GameRecord entity) {
		return database.insert("ma", null, values(entity));
	}

	public void update(GameRecord entity) {
		database.update("ma", values(entity), "_id = ?", new String[]{String.valueOf(entity.getId())});
	}

	public void delete(GameRecord entity) {
		// An id of 0 or below, such as the -1 of a failed insert, is skipped.
		if (entity.getId() > 0) {
			database.delete("ma", "_id = ?", new String[]{String.valueOf(entity.getId())});
		}
	}

	/**
	 * "01": deletes the records of custom countries' maps (state 1) that no country points at any
	 * more and that have no rows left in other tables.
	 */
	public void removeWhere(String[] requirement) {
		// Run after the game's "mc" rows are gone. If any of these ma_id columns holds a null, not
		// in is never true and no row is deleted.
		if (requirement[0].equals("01")) {
			database.execSQL("delete from ma where ma_state = ?"
					+ " and _id not in (select ma_id from co)"
					+ " and _id not in (select ma_id from mc)"
					+ " and _id not in (select ma_id from sc)", new Object[]{"1"});
		}
	}
}
