package app.gallery.image;

/**
 * An integer value with a label.
 **/
public class LabeledValue {
    /**
     * Neither the value nor the label is validated.
     */
    public int value;
    public String label;

    public LabeledValue(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
