/*
 * Holds one province as a mutable bean, linked to its country through countryId. The pr table
 * created in ProvinceTable stores only the code, country id, mode, name, continent and custom
 * name. The remaining fields, such as level, sortOrder, central, shortName, fullName and the
 * drawables, have no column there and exist only in memory. Every accessor reads or writes its
 * field directly, with no checks.
 */
package caltazo.database;

import android.graphics.drawable.Drawable;

public class Province extends Entity {

	private String code;
	/**
	 * Corresponds to the pr column co_id, which references the _id of a co row.
	 */
	private long countryId;
	private int mode;
	private String name;
	private int continent;
	private String customName;
	private String customFlag;
	private String customColor;
	/**
	 * level and sortOrder have no column in pr and keep their Java default of 0 unless set.
	 */
	private int level;
	private int sortOrder;
	private String central;
	private String shortName;
	private String fullName;

	/**
	 * In-memory images only; they are not stored in pr.
	 */
	private Drawable flagDrawable;
	private Drawable flagDrawableAlt;

	public void setCode(String code) {
		this.code = code;
	}

	public void setContinent(int continent) {
		this.continent = continent;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCustomFlag() {
		return customFlag;
	}

	public String getShortName() {
		return shortName;
	}

	public String getCentral() {
		return central;
	}

	public String getFullName() {
		return fullName;
	}

	public long getCountryId() {
		return countryId;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getCustomColor() {
		return customColor;
	}

	public int getLevel() {
		return level;
	}

	public Drawable getFlagDrawable() {
		return this.flagDrawable;
	}

	public void setFlagDrawable(Drawable flagDrawable) {
		this.flagDrawable = flagDrawable;
	}

	public Drawable getFlagDrawableAlt() {
		return this.flagDrawableAlt;
	}

	public void setFlagDrawableAlt(Drawable flagDrawableAlt) {
		this.flagDrawableAlt = flagDrawableAlt;
	}

	public String getCode() {
		return code;
	}

	public int getContinent() {
		return continent;
	}

	public String getCustomName() {
		return customName;
	}

	public int getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	public void setCustomFlag(String customFlag) {
		this.customFlag = customFlag;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setCentral(String central) {
		this.central = central;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setCountryId(long countryId) {
		this.countryId = countryId;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setCustomColor(String customColor) {
		this.customColor = customColor;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Leaves every field at its default: null for references, and 0 for countryId and the numeric
	 * fields.
	 */
	public Province() {
	}

	/**
	 * Copies each argument into its field, including the inherited id, without validation.
	 */
	public Province(long id, String code, long countryId, int mode,
			String name, int continent, String customName, String customFlag,
			String customColor, int level, int sortOrder, String central,
			String shortName, String fullName, Drawable flagDrawable,
			Drawable flagDrawableAlt) {
		this.id = id;
		this.code = code;
		this.countryId = countryId;
		this.mode = mode;
		this.name = name;
		this.continent = continent;
		this.customName = customName;
		this.customFlag = customFlag;
		this.customColor = customColor;
		this.level = level;
		this.sortOrder = sortOrder;
		this.central = central;
		this.shortName = shortName;
		this.fullName = fullName;
		this.flagDrawable = flagDrawable;
		this.flagDrawableAlt = flagDrawableAlt;
	}

}
