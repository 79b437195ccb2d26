package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.valriza.game.caltazo.MapShape;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the table "mp": one row per province in a game. mc_id is the "mc" row of the
 * province's present owner in that game, mc_origin_id the one of its first owner.
 */
public class LinkDao {
	private SQLiteDatabase database;

	/** The games' rows of the given province, with the game of their owner's "mc" row. */
	private static final String IN_GAME = "select 1 from mp as o join mc as m on m._id = o.mc_id"
			+ " where o.pr_id = pr._id and m.ma_id = ";

	/** The "mc" row, in the game of the row's first owner, of the country bound as parameter. */
	private static final String ROW_OF_COUNTRY = "(select n._id from mc as n join mc as f on f.ma_id = n.ma_id"
			+ " where f._id = mp.mc_origin_id and n.co_id = ?)";

	/**
	 * The provinces of the sea: their country is of no kind that holds provinces in a game (the
	 * kinds bound as parameters), so they keep it in every game.
	 */
	private static final String SEA = "select p._id from pr as p join co as c on c._id = p.co_id"
			+ " where c.co_mode not in (?, ?)";

	public LinkDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * requirement[0] picks the ordering ("00" _id ascending, "05" province code ascending),
	 * requirement[1] the filter: "05" province and game, "07" game, "08" game and owner country.
	 * The town code is the province's code, the state code the owner's country code.
	 */
	public List list(String[] requirement) {
		List result = new ArrayList();

		// Inner joins: a row whose province, owner row or owner's country is missing is not
		// listed. Game filters use the present owner's game.
		String sQL = "select mp._id, mp.mc_id, mp.pr_id, mp.mc_origin_id, pr.pr_code, co.co_code"
				+ " from mp as mp join pr as pr on pr._id = mp.pr_id"
				+ " join mc as mc on mc._id = mp.mc_id join co as co on co._id = mc.co_id"
				+ " where mp._id is not null";
		String[] args = null;

		if (requirement[1].equals("05")) {
			// Filters "05" and "08" also need requirement[3].
			args = new String[]{requirement[2], requirement[3]};
			sQL += " and mp.pr_id = ? and mc.ma_id = ?";
		}
		if (requirement[1].equals("07")) {
			args = new String[]{requirement[2]};
			sQL += " and mc.ma_id = ?";
		}
		if (requirement[1].equals("08")) {
			args = new String[]{requirement[2], requirement[3]};
			sQL += " and mc.ma_id = ? and mc.co_id = ?";
		}

		if (requirement[0].equals("00")) {
			sQL += " order by mp._id ASC";
		}
		if (requirement[0].equals("05")) {
			sQL += " order by pr.pr_code ASC";
		}

		Cursor cursor = database.rawQuery(sQL, args);
		if (cursor.moveToFirst()) {
			do {
				result.add(new Answer(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getLong(3), cursor.getString(4), cursor.getString(5)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Same layout as list.
	 */
	public List listByKey(String[] key) {
		return list(key);
	}

	private ContentValues values(Answer entity) {
		ContentValues values = new ContentValues();
		values.put("mc_id", entity.getMarkerId());
		values.put("pr_id", entity.getProvinceId());
		values.put("mc_origin_id", entity.getOriginMarkerId());
		return values;
	}

	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(Answer entity) {
		return database.insert("mp", null, values(entity));
	}

	public void update(Answer entity) {
		database.update("mp", values(entity), "_id = ?", new String[]{String.valueOf(entity.getId())});
	}

	/**
	 * Adds or changes rows; requirement[0] is the code, the ids follow.
	 * "01", "07" (game): a row for every province that has none in the game yet, owned by its
	 * country's row there.
	 * "08" (game): the same, owned by the game's row of the neutral country L_LX.
	 * "02" (game, row): the row becomes the present owner of every province of the game but the sea.
	 * "03" (game, row): a row owned by that row for every province that has none in the game; the
	 * sea's is owned by its country's row there, which the game gets.
	 * "04" (game): every province of the game goes back to its first owner.
	 * "05" (new province, old province): the new province gets the old one's owners in every game.
	 * "06" (country, province): the country's row becomes the province's first owner in every game,
	 * and its present owner where that was still the first one.
	 * "09" (game, new game): copies the game's rows to the new game, whose "mc" rows must exist.
	 * "10" (country): provinces held by the country go back to their first owners.
	 * "11" (row, new row): the provinces held by the row pass to the new row.
	 * "12" (country, row, game): the country's own provinces in the game pass to the row.
	 * "13" (row, game, other game, other row): the provinces that the other row holds in the
	 * other game pass to the row in the game.
	 */
	public void clearWhere(String[] r) {
		if (r[0].equals("01") || r[0].equals("07")) {
			// A province whose country has no row in the game gets no row. The not exists keeps
			// one row per province, so a repeated call adds nothing.
			database.execSQL("insert into mp (mc_id, pr_id, mc_origin_id)"
					+ " select mc._id, pr._id, mc._id from pr as pr join mc as mc on mc.co_id = pr.co_id"
					+ " where mc.ma_id = ? and not exists (" + IN_GAME + "mc.ma_id)"
					+ " order by pr._id", new Object[]{r[1]});
		}
		if (r[0].equals("08")) {
			// Every province is paired with L_LX's row in the game; with no such row nothing is
			// inserted. The first owner is the province country's row in the game, or L_LX's row
			// if it has none.
			database.execSQL("insert into mp (mc_id, pr_id, mc_origin_id)"
					+ " select lx._id, pr._id, coalesce((select c._id from mc as c"
					+ " where c.ma_id = lx.ma_id and c.co_id = pr.co_id), lx._id)"
					+ " from pr as pr, mc as lx join co as co on co._id = lx.co_id"
					+ " where lx.ma_id = ? and co.co_code = ? and not exists (" + IN_GAME + "lx.ma_id)"
					+ " order by pr._id", new Object[]{r[1], "L_LX"});
		}
		if (r[0].equals("02")) {
			// Only present owners change, so "04" can undo it. Rows are chosen by the present
			// owner's game.
			database.execSQL("update mp set mc_id = ?"
					+ " where mc_id in (select _id from mc where ma_id = ?) and pr_id not in (" + SEA + ")",
					new Object[]{r[2], r[1], MapShape.KIND_MAJOR, MapShape.KIND_MAJOR_ALT});
		}
		if (r[0].equals("03")) {
			// The sea countries get their "mc" rows first so the next insert's join finds them;
			// distinct adds one row per country.
			database.execSQL("insert into mc (ma_id, co_id) select distinct ?, pr.co_id from pr as pr"
					+ " where pr._id in (" + SEA + ") and pr.co_id not in (select co_id from mc where ma_id = ?)",
					new Object[]{r[1], MapShape.KIND_MAJOR, MapShape.KIND_MAJOR_ALT, r[1]});
			// The sea test sits in the join, not in where, so other provinces keep their row with
			// s null and take the given row through coalesce.
			database.execSQL("insert into mp (mc_id, pr_id, mc_origin_id)"
					+ " select coalesce(s._id, ?), pr._id, coalesce(s._id, ?) from pr as pr left join mc as s"
					+ " on s.ma_id = ? and s.co_id = pr.co_id and pr._id in (" + SEA + ")"
					+ " where not exists (" + IN_GAME + "?) order by pr._id",
					new Object[]{r[2], r[2], r[1], MapShape.KIND_MAJOR, MapShape.KIND_MAJOR_ALT, r[1]});
		}
		if (r[0].equals("04")) {
			// Rows are chosen by the present owner's game.
			database.execSQL("update mp set mc_id = mc_origin_id"
					+ " where mc_id in (select _id from mc where ma_id = ?)", new Object[]{r[1]});
		}
		if (r[0].equals("05")) {
			// One row per game of the old province; the not exists skips games where the new
			// province already has one, so a repeat adds nothing.
			database.execSQL("insert into mp (mc_id, pr_id, mc_origin_id)"
					+ " select o.mc_id, ?, o.mc_origin_id from mp as o join mc as om on om._id = o.mc_id"
					+ " where o.pr_id = ? and not exists (select 1 from mp as n join mc as nm on nm._id = n.mc_id"
					+ " where n.pr_id = ? and nm.ma_id = om.ma_id)", new Object[]{r[1], r[2], r[1]});
		}
		if (r[0].equals("06")) {
			// SQLite computes all set expressions from the row before the update, so the case
			// compares the old owners. Binds the country three times and the province third; games
			// without the country's row stay as they were.
			database.execSQL("update mp set"
					+ " mc_id = case when mc_id = mc_origin_id then " + ROW_OF_COUNTRY + " else mc_id end,"
					+ " mc_origin_id = " + ROW_OF_COUNTRY
					+ " where pr_id = ? and " + ROW_OF_COUNTRY + " is not null",
					new Object[]{r[1], r[1], r[2], r[1]});
		}
		if (r[0].equals("09")) {
			// Owners are matched by country: a row whose present or first owner's country has no
			// row in the new game is not copied. A second call inserts the rows again.
			database.execSQL("insert into mp (mc_id, pr_id, mc_origin_id)"
					+ " select na._id, o.pr_id, nb._id from mp as o"
					+ " join mc as oa on oa._id = o.mc_id join mc as ob on ob._id = o.mc_origin_id"
					+ " join mc as na on na.co_id = oa.co_id and na.ma_id = ?"
					+ " join mc as nb on nb.co_id = ob.co_id and nb.ma_id = ?"
					+ " where oa.ma_id = ? order by o._id", new Object[]{r[2], r[2], r[1]});
		}
		if (r[0].equals("10")) {
			// Matches the country's rows in all games.
			database.execSQL("update mp set mc_id = mc_origin_id"
					+ " where mc_id in (select _id from mc where co_id = ?)", new Object[]{r[1]});
		}
		if (r[0].equals("11")) {
			// Binds the new row first, the reverse of r.
			database.execSQL("update mp set mc_id = ? where mc_id = ?", new Object[]{r[2], r[1]});
		}
		if (r[0].equals("12")) {
			// The province's stored country decides, not its present holder, so provinces the
			// country has lost pass to the row too.
			database.execSQL("update mp set mc_id = ?"
					+ " where pr_id in (select _id from pr where co_id = ?)"
					+ " and mc_id in (select _id from mc where ma_id = ?)", new Object[]{r[2], r[1], r[3]});
		}
		if (r[0].equals("13")) {
			database.execSQL("update mp set mc_id = ?"
					+ " where mc_id in (select _id from mc where ma_id = ?)"
					+ " and pr_id in (select t.pr_id from mp as t join mc as tm on tm._id = t.mc_id"
					+ " where tm.ma_id = ? and t.mc_id = ?)", new Object[]{r[1], r[2], r[3], r[4]});
		}
	}

	/**
	 * Deletes rows. "01" (game): the game's rows. "03" (province): the province's rows in every
	 * game. "04": rows whose owners or province no longer exist.
	 */
	public void removeWhere(String[] r) {
		if (r[0].equals("01")) {
			// A row goes if either owner belongs to the game. Run this before MapDao.removeWhere
			// "01" for the game, since it finds the rows through the game's "mc" rows.
			database.execSQL("delete from mp where mc_id in (select _id from mc where ma_id = ?)"
					+ " or mc_origin_id in (select _id from mc where ma_id = ?)", new Object[]{r[1], r[1]});
		}
		if (r[0].equals("03")) {
			database.execSQL("delete from mp where pr_id = ?", new Object[]{r[1]});
		}
		if (r[0].equals("04")) {
			// Clears rows that point at deleted "mc" or "pr" rows.
			database.execSQL("delete from mp where mc_id not in (select _id from mc)"
					+ " or mc_origin_id not in (select _id from mc) or pr_id not in (select _id from pr)");
		}
	}
}
