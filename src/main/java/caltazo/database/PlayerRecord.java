package caltazo.database;

/**
 * A country's score in one game. The title is the country's code.
 */
public class PlayerRecord {
	private String label;
	private String title;
	private String note;
	private int score;

	public PlayerRecord(String label, String title, String note, int score) {
		this.label = label;
		this.title = title;
		this.note = note;
		this.score = score;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public String getNote() {
		return note;
	}

	public int getScore() {
		return score;
	}
}
