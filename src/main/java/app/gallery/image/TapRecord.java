/*
 * Pairs a caller-supplied time with one of two tap types; EventLog's hasRapidTaps checks for the
 * second type.
 */
package app.gallery.image;

/**
 * A timestamped record and its type.
 **/
public class TapRecord {
    public long time;
    public TapType type;

    public TapRecord(long time, TapType type) {
        this.time = time;
        this.type = type;
    }

    @Override
    public String toString() {
        return "=" + this.type;
    }

    public enum TapType {
        A_TYPE_FIRST("TYPE_FIRST"),
        B_TYPE_SECOND("TYPE_SECOND");

        private String label;

        TapType(String label) {
            this.label = label;
        }

        /**
         * Prints the label, which drops the A_ or B_ prefix of the constant name.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
}
