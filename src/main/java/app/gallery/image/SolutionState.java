/*
 * Holds one entry's code, name, timestamp and two flags. Only checked can be both read and
 * changed; shown can be set but not read back.
 */
package app.gallery.image;

/**
 * A timestamped code entry with a display name and checked/shown flags.
 **/
public class SolutionState {
    private String code;
    private String name;
    private boolean checked;
    private boolean shown;
    private long timestamp;

    public SolutionState(long timestamp, String code, String name, boolean checked, boolean shown) {
        this.timestamp = timestamp;
        this.code = code;
        this.name = name;
        this.checked = checked;
        this.shown = shown;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Shows the code and the checked flag, leaving out name, shown and timestamp.
     */
    @Override
    public String toString() {
        return "s_code=" + code + " b_check=" + checked;
    }
}
