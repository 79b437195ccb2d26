package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the province table "pr". Rows are read with their country's type, name
 * resource, custom name, code, flag resource and flag name, which the lists show as the
 * province's country label and flag.
 */
public class ChapterTable {
	private SQLiteDatabase database;

	public ChapterTable(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * requirement[0] picks the ordering ("00" _id ascending, "06" code ascending), requirement[1]
	 * the filter: "01" _id, "02" code, "03" all provinces.
	 */
	public List list(String[] requirement) {
		List result = new ArrayList();

		String sQL = "select pr._id, pr.pr_code, pr.co_id, pr.pr_mode, pr.pr_name, pr.pr_continent,"
				+ " pr.pr_custom_name, co.co_type, co.co_res_name, co.co_custom_name, co.co_code,"
				+ " co.co_res_flag, co.co_res_draw_flag_name"
				+ " from pr as pr join co as co on co._id = pr.co_id"
				+ " where pr._id is not null";
		// Stays null for filter "03" or any unknown code, so nothing is bound and every province
		// is listed; "01" and "02" also need requirement[2].
		String[] args = null;

		if (requirement[1].equals("01")) {
			args = new String[]{requirement[2]};
			sQL += " and pr._id = ?";
		}
		if (requirement[1].equals("02")) {
			args = new String[]{requirement[2]};
			sQL += " and pr.pr_code = ?";
		}

		// Any other ordering code adds no order by, leaving the row order to SQLite.
		if (requirement[0].equals("00")) {
			sQL += " order by pr._id ASC";
		}
		if (requirement[0].equals("06")) {
			sQL += " order by pr.pr_code ASC";
		}

		Cursor cursor = database.rawQuery(sQL, args);
		// An empty result gives an empty list, never null.
		if (cursor.moveToFirst()) {
			do {
				// Arguments follow Province's parameter order, not the select's: after column 6
				// come columns 10, 8, 7, 11, 9, 12; change the select and this call together.
				Province province = new Province(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
						cursor.getInt(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6),
						cursor.getString(10), cursor.getString(8), cursor.getInt(7), cursor.getInt(11),
						cursor.getString(9), cursor.getString(12), "", null, null);
				result.add(province);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns null when no province has this code.
	 */
	public Province find(String code) {
		Province result = null;
		List list = list(new String[]{"00", "02", code});
		// Two or more provinces with the same code also give null.
		if (list.size() == 1) {
			result = (Province) list.get(0);
		}
		return result;
	}

	/**
	 * Only the pr row's own columns are written; the joined country fields and _id never are, so
	 * SQLite assigns the id on insert and update cannot change it.
	 */
	private ContentValues values(Province entity) {
		ContentValues values = new ContentValues();
		values.put("pr_code", entity.getCode());
		values.put("co_id", entity.getCountryId());
		values.put("pr_mode", entity.getMode());
		values.put("pr_name", entity.getName());
		values.put("pr_continent", entity.getContinent());
		values.put("pr_custom_name", entity.getCustomName());
		return values;
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(Province entity) {
		return database.insert("pr", null, values(entity));
	}

	public void update(Province entity) {
		database.update("pr", values(entity), "_id = ?", new String[]{String.valueOf(entity.getId())});
	}

	public void delete(Province entity) {
		// An id of 0 or below, such as the -1 of a failed insert, matches no stored row and is
		// skipped.
		if (entity.getId() > 0) {
			database.delete("pr", "_id = ?", new String[]{String.valueOf(entity.getId())});
		}
	}
}
