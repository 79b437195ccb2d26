/*
 * Reads and writes rows of the co table for Country objects. The constructor compiles one insert
 * statement, with or without an explicit _id column depending on autoIncrement, and insert reuses
 * it by rebinding all values in schema order. Every read goes through queryCountries, which builds
 * a select from a code array giving the sort order, the filter and the filter value; findById,
 * findByCode and findMatching wrap it. loadFlag reads only the flag blob and decodes it into a
 * Bitmap, while update and delete target a row by its id.
 */
package caltazo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryDao {
	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private SQLiteDatabase database;
	private SQLiteStatement insertStatement;
	/**
	 * When false, callers supply the row id themselves and insert binds it as the first value.
	 */
	private boolean autoIncrement;

	/**
	 * Defaults to letting SQLite assign _id.
	 */
	public CountryDao(SQLiteDatabase database) {
		this(database, true);
	}

	public CountryDao(SQLiteDatabase database, boolean autoIncrement) {
		this.database = database;
		this.autoIncrement = autoIncrement;

		// Eighteen placeholders in this column order. insert must bind its values in exactly the
		// same order, or columns receive the wrong data.
		String sql = "insert into co(" //
				+ "co_code," //
				+ "co_mode," //
				+ "co_res_name," //
				+ "co_type," //
				+ "co_res_flag," //
				+ "co_custom_name," //
				+ "co_custom_flag," //
				+ "co_custom_color," //
				+ "co_custom_code," //
				+ "co_neighbors," //
				+ "co_province_central," //
				+ "co_continent," //
				+ "co_flag_file," //
				+ "co_res_draw_flag_name," //
				+ "co_capital," //
				+ "co_name_capital," //
				+ "ma_id," //
				+ "co_status)" //
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		// Same statement with _id prepended, giving nineteen placeholders, so every later bind
		// index moves up by one.
		if (!autoIncrement) {
			sql = "insert into co(" //
					+ "_id," //
					+ "co_code," //
					+ "co_mode," //
					+ "co_res_name," //
					+ "co_type," //
					+ "co_res_flag," //
					+ "co_custom_name," //
					+ "co_custom_flag," //
					+ "co_custom_color," //
					+ "co_custom_code," //
					+ "co_neighbors," //
					+ "co_province_central," //
					+ "co_continent," //
					+ "co_flag_file," //
					+ "co_res_draw_flag_name," //
					+ "co_capital," //
					+ "co_name_capital," //
					+ "ma_id," //
					+ "co_status)" //
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		// Compiled once and reused by every insert call on this instance.
		insertStatement = database.compileStatement(sql);
	}

	/**
	 * requirement[0] picks the sort, requirement[1] picks the filter and requirement[2] carries
	 * the filter value. For example, {"03", "04", "2"} yields "... where ca._id is not null and
	 * ca.co_mode = ? order by ca.co_code ASC" with args {"2"}. The array needs a third element
	 * only when the chosen filter reads requirement[2].
	 */
	private List queryCountries(String[] requirement) {

		List result = new ArrayList();
		Country country = null;

		Cursor cursor = null;

		String sQL = "";

		sQL += "select ";
		sQL += "ca._id, ";
		sQL += "ca.co_code, ";
		sQL += "ca.co_mode, ";
		sQL += "ca.co_res_name, ";
		sQL += "ca.co_type, ";
		sQL += "ca.co_res_flag, ";
		sQL += "ca.co_custom_name, ";
		sQL += "ca.co_custom_flag, ";
		sQL += "ca.co_custom_color, ";
		sQL += "ca.co_custom_code, ";
		sQL += "ca.co_neighbors, ";
		sQL += "ca.co_province_central, ";
		sQL += "ca.co_continent, ";
		sQL += "ca.co_flag_file, ";
		sQL += "ca.co_res_draw_flag_name, ";
		sQL += "ca.co_capital, ";
		sQL += "ca.co_name_capital, ";
		sQL += "ca.ma_id, ";
		sQL += "ca.co_status ";

		sQL += "from co as ca ";

		sQL += "where ";
		// Gives the where clause a first condition that matches every row, so each filter below
		// can be appended with a leading " and ".
		sQL += "ca._id is not null";

		// Stays null when requirement[1] matches no filter code, and the query then returns all
		// rows unfiltered.
		String[] args = null;

		// Filter codes are distinct, so at most one branch runs; each branch sets args afresh with
		// the values its placeholders need.
		if (requirement[1].equals("01")) {
			args = new String[1];
			args[0] = requirement[2];

			sQL += " and ca._id = ?";
		}

		if (requirement[1].equals("02")) {
			args = new String[1];
			args[0] = requirement[2];

			sQL += " and ca.co_code = ?";
		}

		if (requirement[1].equals("04")) {
			args = new String[1];
			args[0] = requirement[2];

			sQL += " and ca.co_mode = ?";
		}

		if (requirement[1].equals("05")) {
			args = new String[1];
			args[0] = requirement[2];

			sQL += " and ca.co_custom_name = ?";
		}

		if (requirement[1].equals("06")) {
			args = new String[1];
			args[0] = requirement[2];

			sQL += " and ca.co_custom_code = ?";
		}

		// The filter values are fixed constants here, so requirement[2] is ignored and may be
		// absent.
		if (requirement[1].equals("07")) {
			args = new String[2];
			args[0] = "3";
			args[1] = "0";

			sQL += " and ca.co_mode = ?";
			sQL += " and ca.co_type = ?";
		}

		// Same filter as "07", limited to countries that have provinces
		if (requirement[1].equals("08")) {
			args = new String[2];
			args[0] = "3";
			args[1] = "0";

			sQL += " and ca.co_mode = ?";
			sQL += " and ca.co_type = ?";
			sQL += " and ca._id in";
			// Grouping yields each referenced co_id once, so the membership test does not depend
			// on how many pr rows a country has.
			sQL += " (select pr.co_id from pr as pr group by pr.co_id)";
		}

		// Sort codes are independent of filter codes. A code with no branch here adds no order by,
		// leaving the row order to SQLite.
		if (requirement[0].equals("00")) {
			sQL += " order by ca._id ASC";
		}

		if (requirement[0].equals("03")) {
			sQL += " order by ca.co_code ASC";
		}

		if (requirement[0].equals("04")) {
			sQL += " order by ca.co_code DESC";
		}

		// Returns at most one row: the one with the highest _id among those that pass the filter.
		if (requirement[0].equals("05")) {
			sQL += " order by ca._id DESC LIMIT 1";
		}

		cursor = database.rawQuery(sQL, args);

		// The column indexes below follow the select list order exactly, so adding a column means
		// updating both the select list and this mapping.
		if (cursor.moveToFirst()) {
			do {
				country = new Country();
				country.setId(cursor.getLong(0));
				country.setCode(cursor.getString(1));
				country.setMode(cursor.getInt(2));
				country.setResName(cursor.getString(3));
				country.setType(cursor.getInt(4));
				country.setResFlag(cursor.getInt(5));
				country.setCustomName(cursor.getString(6));
				country.setCustomFlag(cursor.getString(7));
				country.setCustomColor(cursor.getString(8));
				country.setCustomCode(cursor.getString(9));
				country.setNeighbors(cursor.getString(10));
				country.setProvinceCentral(cursor.getString(11));
				country.setContinent(cursor.getInt(12));
				country.setFlagFile(cursor.getBlob(13));
				country.setResDrawFlagName(cursor.getString(14));
				country.setCapital(cursor.getString(15));
				country.setNameCapital(cursor.getString(16));
				country.setMaId(cursor.getLong(17));
				country.setStatus(cursor.getInt(18));

				result.add(country);
			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Ids of zero or below are treated as never stored and skipped without touching the database.
	 */
	public void delete(Country entity) {
		if (entity.getId() > 0) {
			database.delete("co", "_id = ?", new String[]{String.valueOf(entity.getId())});
		}
	}

	/**
	 * Uses filter "02". Because co_code is unique there is at most one match, and null is returned
	 * when there is none.
	 */
	public Country findByCode(String code) {
		Country result = null;
		List list = queryCountries(new String[]{"00", "02", code});
		if (list.size() == 1) {
			result = (Country) list.get(0);
		}
		return result;
	}

	/**
	 * The id is passed through AppUtils.longToString to bind it as a query argument. Null is
	 * returned when no row has that id.
	 */
	public Country findById(long id) {
		Country result = null;
		String idString = AppUtils.longToString(id);
		List list = queryCountries(new String[]{"00", "01", idString});
		if (list.size() == 1) {
			result = (Country) list.get(0);
		}
		return result;
	}

	/**
	 * Passes the key array straight to queryCountries, so it follows the same sort, filter and
	 * value layout.
	 */
	public List findMatching(String[] key) {
		return queryCountries(key);
	}

	/**
	 * Loads the stored flag of a country as a bitmap.
	 *
	 * @param id        country id
	 * @param width     target width when scaling
	 * @param height    target height when scaling
	 * @param doScale   whether to scale the decoded bitmap
	 *
	 * @return the decoded bitmap, or null if no flag is stored
	 */
	public Bitmap loadFlag(long id, int width, int height, boolean doScale) {
		Bitmap bitmap = null;
		String selectQuery = "SELECT  co.co_flag_file FROM co as co";

		selectQuery += " where ";
		selectQuery += "co.co_flag_file is not null ";
		selectQuery += "and co._id = ?";

		String coId = AppUtils.longToString(id);
		Cursor c = database.rawQuery(selectQuery, new String[]{coId});

		// _id is the primary key, so at most one row is read. With no row, or a NULL blob, the
		// method returns null.
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					byte[] data = c.getBlob(0);

					BitmapFactory.Options options = new BitmapFactory.Options();

					// These preset sizes are overwritten by the bounds-only decode below, which
					// writes the image's measured dimensions into options.
					options.outHeight = 500;
					options.outWidth = 800;

					// The first pass reads only the image dimensions, without allocating pixels,
					// so the sample size can be chosen before the full decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);

					// AppUtils.sampleSize derives the subsampling factor from the measured size
					// and the requested width and height; the decode below then uses it.
					options.inSampleSize = AppUtils.sampleSize(options, width, height);

					// The second pass decodes the pixels; the result is null if the data cannot be
					// decoded.
					options.inJustDecodeBounds = false;

					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

					// Scaling stretches the bitmap to exactly width by height, without keeping the
					// aspect ratio and without filtering. A null bitmap stays null.
					if (bitmap != null && doScale) {
						bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
					}

				} while (c.moveToNext());
			}
		}

		if (!c.isClosed()) {
			c.close();
		}

		return bitmap;
	}

	/**
	 * Bindings are cleared first because the compiled statement is shared across calls and would
	 * otherwise keep values from the previous insert. Returns the row id that executeInsert
	 * reports.
	 */
	public long insert(Country entity) {
		insertStatement.clearBindings();
		int bindIdx = 1;

		// With an explicit id, the first placeholder is _id, so the id is bound at 1 and every
		// other value moves one place.
		if (!autoIncrement) {
			SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getId());
			bindIdx++;
		}

		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCode());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getMode());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getResName());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getType());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getResFlag());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCustomName());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCustomFlag());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCustomColor());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCustomCode());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getNeighbors());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getProvinceCentral());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getContinent());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getFlagFile());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getResDrawFlagName());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getCapital());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getNameCapital());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getMaId());
		bindIdx++;
		SqliteGameStore.bindValue(insertStatement, bindIdx, entity.getStatus());

		return insertStatement.executeInsert();
	}

	/**
	 * Rewrites every stored column except _id for the row whose id matches the entity. A null
	 * flagFile stores NULL in co_flag_file, and no row changes when that id is not present.
	 */
	public void update(Country entity) {

		ContentValues args = new ContentValues();
		args.put("co_code", entity.getCode());
		args.put("co_mode", entity.getMode());
		args.put("co_res_name", entity.getResName());
		args.put("co_type", entity.getType());
		args.put("co_res_flag", entity.getResFlag());
		args.put("co_custom_name", entity.getCustomName());
		args.put("co_custom_flag", entity.getCustomFlag());
		args.put("co_custom_color", entity.getCustomColor());
		args.put("co_custom_code", entity.getCustomCode());
		args.put("co_neighbors", entity.getNeighbors());
		args.put("co_province_central", entity.getProvinceCentral());
		args.put("co_continent", entity.getContinent());
		args.put("co_flag_file", entity.getFlagFile());
		args.put("co_res_draw_flag_name", entity.getResDrawFlagName());
		args.put("co_capital", entity.getCapital());
		args.put("co_name_capital", entity.getNameCapital());
		args.put("ma_id", entity.getMaId());
		args.put("co_status", entity.getStatus());

		database.update("co", args, "_id = ?", new String[]{String.valueOf(entity.getId())});

	}

}
