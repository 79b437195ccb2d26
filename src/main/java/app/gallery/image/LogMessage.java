package app.gallery.image;

/**
 * One timestamped line of the event log.
 */
public class LogMessage {
    public long time;
    public String text;
    public int type;

    /**
     * Values are stored as given, with no checks.
     */
    public LogMessage(long time, String text, int type) {
        this.time = time;
        this.text = text;
        this.type = type;
    }
}
