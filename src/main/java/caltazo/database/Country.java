/*
 * Holds one row of the co table as a mutable bean, plus some values used only in memory.
 * CountryDao fills the stored fields column by column through the setters and reads them back
 * through the getters for insert and update. The row id is the inherited Entity field. The
 * displayName, shortName, imageName and the two Drawable fields have no column in co and
 * CountryDao never touches them, so they stay null unless the caller sets them.
 */
package caltazo.database;

import android.graphics.drawable.Drawable;

public class Country extends Entity {
	private String code;
	private int continent;
	/**
	 * Stored in co_mode. CountryDao filter "04" matches it against a caller-given value, and
	 * filters "07" and "08" match it against a fixed one.
	 */
	private int mode;
	/**
	 * Backed by column co_res_name, and reached through setResName/getResName rather than a
	 * getName/setName pair.
	 */
	private String name;

	/**
	 * Stored in co_type. CountryDao filters "07" and "08" match it against a fixed value.
	 */
	private int type;

	/**
	 * Integer kept in co_res_flag, which the schema fills with 0 when it is absent.
	 */
	private int resFlag;

	/**
	 * Stored in co_custom_name, which has a unique index, so no two rows can both hold the empty
	 * default.
	 */
	private String customName;

	private String customFlag;

	private String customColor;

	/**
	 * Stored in co_custom_code, which is also uniquely indexed, with the same rule as customName
	 * about the empty default.
	 */
	private String customCode;

	/**
	 * Kept as one text value in co_neighbors; CountryDao stores and returns it without splitting
	 * or parsing.
	 */
	private String neighbors;

	private String provinceCentral;

	/** Flag image data; null when no flag file is stored. */
	private byte[] flagFile;

	private String resDrawFlagName;

	private String capital;
	private String nameCapital;

	/**
	 * Kept in column ma_id, which the schema fills with 0 when it is absent.
	 */
	private long maId;
	private int status;

	/**
	 * Not persisted; it is only set and read through its own accessors.
	 */
	private String displayName;

	/**
	 * Flag images held in memory only. The stored flag bytes live in flagFile and are decoded by
	 * CountryDao.loadFlag, not into these fields.
	 */
	private Drawable flagDrawable;
	private Drawable flagDrawableAlt;
	private String imageName;
	private String shortName;

	public void setCode(String code) {
		this.code = code;
	}

	public void setContinent(int continent) {
		this.continent = continent;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public void setCustomColor(String customColor) {
		this.customColor = customColor;
	}

	public void setCustomFlag(String customFlag) {
		this.customFlag = customFlag;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setFlagFile(byte[] flagFile) {
		this.flagFile = flagFile;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setNeighbors(String neighbors) {
		this.neighbors = neighbors;
	}

	public void setProvinceCentral(String provinceCentral) {
		this.provinceCentral = provinceCentral;
	}

	public void setResDrawFlagName(String resDrawFlagName) {
		this.resDrawFlagName = resDrawFlagName;
	}

	public void setResFlag(int resFlag) {
		this.resFlag = resFlag;
	}

	public void setResName(String name) {
		this.name = name;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCapital() {
		return capital;
	}

	public String getNameCapital() {
		return this.nameCapital;
	}

	public String getCode() {
		return code;
	}

	public int getContinent() {
		return continent;
	}

	public String getCustomCode() {
		return customCode;
	}

	public String getCustomColor() {
		return customColor;
	}

	public String getCustomFlag() {
		return customFlag;
	}

	public String getCustomName() {
		return customName;
	}

	public byte[] getFlagFile() {
		return flagFile;
	}

	public int getMode() {
		return mode;
	}

	public String getNeighbors() {
		return neighbors;
	}

	public String getProvinceCentral() {
		return provinceCentral;
	}

	public String getResDrawFlagName() {
		return resDrawFlagName;
	}

	public int getResFlag() {
		return resFlag;
	}

	public String getResName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Returns only the code, so a Country shown through toString displays its code, or null when
	 * no code has been set.
	 */
	@Override
	public String toString() {
		return this.code;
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

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setMaId(long maId) {
		this.maId = maId;
	}

	public long getMaId() {
		return this.maId;
	}

	public void setCapital(String capital) {
		this.capital = capital;
	}

	public void setNameCapital(String nameCapital) {
		this.nameCapital = nameCapital;
	}

	/**
	 * Leaves every field at its Java default. CountryDao's read path uses this constructor and
	 * then calls the setters.
	 */
	public Country() {
	}

	/**
	 * Copies each argument straight into its field, including id. Unlike CountryDao's read path,
	 * it also sets the in-memory drawables, image name and short name.
	 */
	public Country(long id, String code, int mode, String name, int type, int resFlag, String customName, String customFlag, String customColor, String customCode, String neighbors,
				   String provinceCentral, int continent, byte[] flagFile, String capital, String nameCapital, String imageName, Drawable flagDrawable, Drawable flagDrawableAlt, String shortName,
				   String resDrawFlagName, long maId, int status) {
		this.id = id;
		this.code = code;
		this.mode = mode;
		this.name = name;
		this.type = type;
		this.resFlag = resFlag;
		this.customName = customName;
		this.customFlag = customFlag;
		this.customColor = customColor;
		this.customCode = customCode;
		this.neighbors = neighbors;
		this.provinceCentral = provinceCentral;
		this.continent = continent;
		this.flagFile = flagFile;
		this.capital = capital;
		this.nameCapital = nameCapital;
		this.imageName = imageName;

		this.flagDrawable = flagDrawable;
		this.flagDrawableAlt = flagDrawableAlt;

		this.shortName = shortName;
		this.resDrawFlagName = resDrawFlagName;

		this.maId = maId;
		this.status = status;
	}

}
