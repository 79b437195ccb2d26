package caltazo.database;

/**
 * Row of the "mp" table: a province in one game. markerId is the CountryRecord of its present
 * owner, originMarkerId the one of its first owner. The town code (the province's code) and the
 * state code (the present owner's country code) are read from the joined rows.
 */
public class Answer extends Entity {
	private long markerId;
	private long provinceId;
	private long originMarkerId;
	private String townCode;
	private String stateCode;

	/**
	 * townCode and stateCode have no setters, and LinkDao writes only the three ids, so these two
	 * only reflect the joined pr and co rows at read time.
	 */
	public Answer(long id, long markerId, long provinceId, long originMarkerId, String townCode, String stateCode) {
		this.id = id;
		this.markerId = markerId;
		this.provinceId = provinceId;
		this.originMarkerId = originMarkerId;
		this.townCode = townCode;
		this.stateCode = stateCode;
	}

	public long getMarkerId() {
		return markerId;
	}

	/**
	 * Only the present owner changes; originMarkerId keeps the first owner, which
	 * LinkDao.clearWhere "04" and "10" copy back.
	 */
	public void setMarkerId(long markerId) {
		this.markerId = markerId;
	}

	public long getProvinceId() {
		return provinceId;
	}

	public long getOriginMarkerId() {
		return originMarkerId;
	}

	public void setOriginMarkerId(long originMarkerId) {
		this.originMarkerId = originMarkerId;
	}

	public String getTownCode() {
		return townCode;
	}

	public String getStateCode() {
		return stateCode;
	}
}
