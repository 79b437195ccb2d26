package caltazo.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the score table "sc": a value per game, country, province and level. Level 0
 * holds the present scores, higher levels the ones kept per level.
 */
public class ProvinceLinkDao {
	private SQLiteDatabase database;

	public ProvinceLinkDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * requirement[1] "01" (game): the game's present scores by country, in row order.
	 */
	public List list(String[] requirement) {
		List result = new ArrayList();
		if (requirement[1].equals("01")) {
			Cursor cursor = database.rawQuery("select co.co_res_name, co.co_code, co.co_custom_code, sc.sc_value"
					+ " from sc as sc join co as co on co._id = sc.co_id"
					+ " where sc.ma_id = ? and sc.sc_level = 0 order by sc._id ASC",
					new String[]{requirement[2]});
			if (cursor.moveToFirst()) {
				do {
					result.add(new PlayerRecord(cursor.getString(0), cursor.getString(1),
							cursor.getString(2), cursor.getInt(3)));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * The rows of list, with the first row's score as the count (0 when there is none).
	 */
	public PolygonSet findFirst(String[] requirement) {
		PolygonSet set = new PolygonSet();
		set.items = list(requirement);
		if (set.items.size() > 0) {
			set.count = ((PlayerRecord) set.items.get(0)).getScore();
		}
		return set;
	}

	/**
	 * "01" (game, country, level, value): adds a score row.
	 */
	public void clearWhere(String[] requirement) {
		if (requirement[0].equals("01")) {
			database.execSQL("insert into sc (ma_id, co_id, sc_level, sc_value) values (?, ?, ?, ?)",
					new Object[]{requirement[1], requirement[2], requirement[3], requirement[4]});
		}
	}

	/**
	 * Deletes score rows. "01" (game): its present scores. "06" (game): its scores kept per level.
	 * "07" (game): the rows of the country whose own map the game is. "04" (province), "05"
	 * (country): their rows in every game.
	 */
	public void removeWhere(String[] requirement) {
		String sql = null;
		if (requirement[0].equals("01")) {
			sql = "delete from sc where ma_id = ? and sc_level = 0";
		}
		if (requirement[0].equals("06")) {
			sql = "delete from sc where ma_id = ? and sc_level > 0";
		}
		if (requirement[0].equals("07")) {
			sql = "delete from sc where co_id in (select _id from co where ma_id = ?)";
		}
		if (requirement[0].equals("04")) {
			sql = "delete from sc where pr_id = ?";
		}
		if (requirement[0].equals("05")) {
			sql = "delete from sc where co_id = ?";
		}
		if (sql != null) {
			database.execSQL(sql, new Object[]{requirement[1]});
		}
	}
}
