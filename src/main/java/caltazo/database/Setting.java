package caltazo.database;

/**
 * Row of the "se" table: a value stored under a unique key, with the times it was made and last
 * changed.
 */
public class Setting {
	private String key;
	private long createdTime;
	private long modifiedTime;
	private String value;

	public Setting(String key, long createdTime, long modifiedTime, String value) {
		this.key = key;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
