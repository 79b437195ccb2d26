package caltazo.database;

/**
 * Row of the "ma" table: one game (map record). The state is 1 for the records that carry a
 * custom country's own map and 0 for the games the player sees.
 */
public class GameRecord extends Entity {
	private String name;
	private int type;
	private long time;
	/**
	 * MapCountryDao's order "06" sorts on this, descending, with _id breaking ties.
	 */
	private long position;
	private int level;
	private int savedState;
	private int state;
	private int option;

	/**
	 * MapCountryDao.update writes every field back, so each must hold its stored value before an
	 * update.
	 */
	public GameRecord(long id, String name, int type, long time, long position, int level,
			int savedState, int state, int option) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.time = time;
		this.position = position;
		this.level = level;
		this.savedState = savedState;
		this.state = state;
		this.option = option;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/** The time the record was made, in milliseconds. */
	public long getTime() {
		return time;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public int getLevel() {
		return level;
	}

	public int getSavedState() {
		return savedState;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getOption() {
		return option;
	}
}
