package caltazo.database;

/**
 * A line of the database's own log (table "ve"): the text and the time it was written.
 */
public class LogEntry {
	private String text;
	/**
	 * Stored in ve_time exactly as the caller gives it.
	 */
	private long time;

	public LogEntry(String text, long time) {
		this.text = text;
		this.time = time;
	}

	public String getText() {
		return text;
	}

	public long getTime() {
		return time;
	}
}
