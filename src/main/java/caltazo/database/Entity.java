/*
 * Base for stored records, holding the long row id they share.
 */
package caltazo.database;

public abstract class Entity {
	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	protected long id;

}
