package caltazo.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Score rows read together: the rows themselves and a count.
 */
public class PolygonSet {
	public List items = new ArrayList();
	public int count;
}
