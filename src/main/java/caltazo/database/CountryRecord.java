/*
 * Holds one country's row in one game, as MapDao.list builds it from an "mc" row joined with that
 * country's "co" row; MapDao writes back only the game id, the country id and the level, so a
 * changed label is not stored.
 */
package caltazo.database;

import android.graphics.drawable.Drawable;

/**
 * Row of the "mc" table: a country's place in one game. Only the game, the country and the level
 * are stored; the texts and the kind, index and region come from the country's "co" row.
 */
public class CountryRecord extends Entity {
	/**
	 * The game's "ma" _id, read from and written to mc.ma_id.
	 */
	private long recordId;
	private long countryId;
	private String countryCode;
	private String label;
	private String isoLabel;
	/**
	 * Read from co.co_mode; LinkDao treats countries of kinds other than MapShape.KIND_MAJOR and
	 * KIND_MAJOR_ALT as sea.
	 */
	private int kind;
	private int level;
	private String flagName;
	private int index;
	private int region;
	private String alternateName;

	private Drawable flagDrawable;

	public CountryRecord() {
	}

	/**
	 * The arguments follow MapDao.list's column order: mc._id, mc.ma_id, mc.co_id, co_code,
	 * co_res_name, co_custom_code, co_mode, mc_level, co_res_draw_flag_name, co_type, co_continent
	 * and co_custom_name.
	 */
	public CountryRecord(long id, long recordId, long countryId, String countryCode, String label,
			String isoLabel, int kind, int level, String flagName, int index, int region,
			String alternateName) {
		this.id = id;
		this.recordId = recordId;
		this.countryId = countryId;
		this.countryCode = countryCode;
		this.label = label;
		this.isoLabel = isoLabel;
		this.kind = kind;
		this.level = level;
		this.flagName = flagName;
		this.index = index;
		this.region = region;
		this.alternateName = alternateName;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getCountryId() {
		return countryId;
	}

	public void setCountryId(long countryId) {
		this.countryId = countryId;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getIsoLabel() {
		return isoLabel;
	}

	public int getKind() {
		return kind;
	}

	public int getLevel() {
		return level;
	}

	public String getFlagName() {
		return flagName;
	}

	public int getIndex() {
		return index;
	}

	public int getRegion() {
		return region;
	}

	public String getAlternateName() {
		return alternateName;
	}

	public void setFlagDrawable(Drawable flagDrawable) {
		this.flagDrawable = flagDrawable;
	}
}
