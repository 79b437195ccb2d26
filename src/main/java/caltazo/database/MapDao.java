package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the table "mc": one row per country in a game.
 */
public class MapDao {
	private SQLiteDatabase database;

	public MapDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * requirement[0] picks the ordering ("00" _id ascending), requirement[1] the filter: "01" _id,
	 * "02" game, "04" game and country. The country's code, names, kind, type and continent come
	 * from its "co" row.
	 */
	public List list(String[] requirement) {
		List result = new ArrayList();

		// Inner join: a row whose country is gone is not listed; removeWhere "023" deletes such
		// rows.
		String sQL = "select mc._id, mc.ma_id, mc.co_id, co.co_code, co.co_res_name,"
				+ " co.co_custom_code, co.co_mode, mc.mc_level, co.co_res_draw_flag_name,"
				+ " co.co_type, co.co_continent, co.co_custom_name"
				+ " from mc as mc join co as co on co._id = mc.co_id"
				+ " where mc._id is not null";
		// Stays null without a filter; "04" also needs requirement[3].
		String[] args = null;

		if (requirement[1].equals("01")) {
			args = new String[]{requirement[2]};
			sQL += " and mc._id = ?";
		}
		if (requirement[1].equals("02")) {
			args = new String[]{requirement[2]};
			sQL += " and mc.ma_id = ?";
		}
		if (requirement[1].equals("04")) {
			args = new String[]{requirement[2], requirement[3]};
			sQL += " and mc.ma_id = ? and mc.co_id = ?";
		}

		if (requirement[0].equals("00")) {
			sQL += " order by mc._id ASC";
		}

		Cursor cursor = database.rawQuery(sQL, args);
		if (cursor.moveToFirst()) {
			do {
				// Arguments follow CountryRecord's parameter order, which matches the select
				// column for column.
				result.add(new CountryRecord(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6),
						cursor.getInt(7), cursor.getString(8), cursor.getInt(9), cursor.getInt(10),
						cursor.getString(11)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Only the game, country and level are stored; names, kind and flag stay in "co".
	 */
	private ContentValues values(CountryRecord entity) {
		ContentValues values = new ContentValues();
		values.put("ma_id", entity.getRecordId());
		values.put("co_id", entity.getCountryId());
		values.put("mc_level", entity.getLevel());
		return values;
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(CountryRecord entity) {
		return database.insert("mc", null, values(entity));
	}

	public void update(CountryRecord entity) {
		database.update("mc", values(entity), "_id = ?", new String[]{String.valueOf(entity.getId())});
	}

	public void delete(CountryRecord entity) {
		// An id of 0 or below, such as the -1 of a failed insert, is skipped.
		if (entity.getId() > 0) {
			database.delete("mc", "_id = ?", new String[]{String.valueOf(entity.getId())});
		}
	}

	/**
	 * Adds rows. "01" (game): a row for every country the game has none for yet. "02" (game,
	 * new game): copies the first game's rows to the new game.
	 */
	public void clearWhere(String[] requirement) {
		if (requirement[0].equals("01")) {
			// mc_level is not given, so the column's default applies. The not in skips countries
			// already present, so a repeat adds nothing.
			database.execSQL("insert into mc (ma_id, co_id)"
					+ " select ?, co._id from co as co"
					+ " where co._id not in (select co_id from mc where ma_id = ?)"
					+ " order by co._id", new Object[]{requirement[1], requirement[1]});
		}
		if (requirement[0].equals("02")) {
			// Binds new game, source game, new game; levels are copied, and countries the new game
			// already has are skipped.
			database.execSQL("insert into mc (ma_id, co_id, mc_level)"
					+ " select ?, o.co_id, o.mc_level from mc as o"
					+ " where o.ma_id = ? and o.co_id not in (select co_id from mc where ma_id = ?)"
					+ " order by o._id", new Object[]{requirement[2], requirement[1], requirement[2]});
		}
	}

	/**
	 * Deletes rows. "01" (game): the game's rows. "02" (country): the country's rows in every game.
	 * "023": rows whose game or country no longer exists.
	 */
	public void removeWhere(String[] requirement) {
		if (requirement[0].equals("01")) {
			// The game's "mp" rows stay; LinkDao.removeWhere "01" must run first, as it finds them
			// through these rows, and afterwards only "04" removes them.
			database.execSQL("delete from mc where ma_id = ?", new Object[]{requirement[1]});
		}
		if (requirement[0].equals("02")) {
			database.execSQL("delete from mc where co_id = ?", new Object[]{requirement[1]});
		}
		if (requirement[0].equals("023")) {
			// Catches rows left after "ma" or "co" rows are deleted.
			database.execSQL("delete from mc where ma_id not in (select _id from ma)"
					+ " or co_id not in (select _id from co)");
		}
	}
}
