package app.gallery.image;

/**
 * One step of the tutorial sequence: display text and show/just-shown flags.
 **/
public class TutorialItem {
    /**
     * A step id may differ from the item's list position, and TutorialManager looks items up both
     * ways.
     */
    public int stepId;
    public String text;
    /**
     * shown marks the item currently on display. justShown is set once it has been passed or when
     * the final item appears.
     */
    public boolean shown;
    public boolean justShown;

    public TutorialItem(int stepId, String text) {
        this.stepId = stepId;
        this.text = text;
        this.shown = false;
        this.justShown = false;
    }

    @Override
    public String toString() {
        return "tiIndex=" + this.stepId + " tiToShow=" + this.shown + " tiJustShow=" + this.justShown;
    }

}
