/*
 * Runs a linear tutorial over an ordered list of TutorialItem steps, marking the current item with
 * its shown flag. showFirst marks item 0. advance, called directly or through showCurrent,
 * showStep or advanceIfShown, clears the first shown item, sets its justShown flag and shows the
 * next item. The tutorial counts as finished once no item is shown; this is also true before
 * showFirst and for an empty list. The step enum and the message are kept separately, and reset
 * clears them along with the list.
 */
package app.gallery.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives the in-app tutorial, tracking named steps and showing the next item on completion.
 **/
public class TutorialManager {
    private String message;
    private ArrayList steps;
    private TutorialStep step;

    public TutorialManager() {
        this.message = "";
        this.steps = new ArrayList();
        this.step = TutorialStep.TUTORIAL_UNKNOW;
    }

    public void addStep(int stepId, String text) {
        this.steps.add(new TutorialItem(stepId, text));
    }

    public void reset() {
        this.steps.clear();
        this.message = "";
        setStep(TutorialStep.TUTORIAL_UNKNOW);
    }

    /**
     * Advances only when some item is shown. With none shown, lastShownIndex gives -1 and nothing
     * happens.
     */
    public void showCurrent() {
        advanceIfShown(lastShownIndex());
    }

    /**
     * Advances only when an item with this step id exists and is currently shown. An unknown id
     * gives -1 and is ignored.
     */
    public void showStep(int step) {
        advanceIfShown(indexOfStep(step));
    }

    public int stepCount() {
        return this.steps.size();
    }

    /**
     * indexOfShown and shownIndex use the first shown item, giving its list position and its step
     * id respectively. The last* methods use the last shown item, and the two differ only when
     * several items are shown.
     */
    public int indexOfShown() {
        int result = -1;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem step = (TutorialItem) this.steps.get(i);
            if (step.shown) {
                result = i;
                break;
            }
        }
        return result;
    }

    public int shownIndex() {
        int result = -1;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem step = (TutorialItem) this.steps.get(i);
            if (step.shown) {
                result = step.stepId;
                break;
            }
        }
        return result;
    }

    public int indexOfStep(int step) {
        int result = -1;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem item = (TutorialItem) this.steps.get(i);
            if (item.stepId == step) {
                result = i;
                break;
            }
        }
        return result;
    }

    public int lastShownIndex() {
        int result = -1;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem step = (TutorialItem) this.steps.get(i);
            if (step.shown)
                result = i;
        }
        return result;
    }

    public int lastShownStepId() {
        int result = -1;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem item = (TutorialItem) this.steps.get(i);
            if (item.shown) {
                result = item.stepId;
            }
        }
        return result;
    }

    public String lastShownText() {
        String result = "";
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem step = (TutorialItem) this.steps.get(i);
            if (step.shown) {
                result = step.text;
            }
        }
        return result;
    }

    public TutorialStep getStep() {
        return this.step;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isFinished() {
        boolean result = true;
        for (int i = 0; i < this.steps.size(); i++) {
            TutorialItem step = (TutorialItem) this.steps.get(i);
            if (step.shown) {
                return false;
            }
        }
        return result;
    }

    /**
     * A negative index is ignored, but an index at or past the list size makes ArrayList.get
     * throw.
     */
    public void advanceIfShown(int index) {
        if (index >= 0) {
            TutorialItem step = (TutorialItem) this.steps.get(index);
            if (step.shown)
                advance();
        }
    }

    /**
     * Marks the first item as to be shown.
     */
    public void showFirst() {
        if (this.steps.size() > 0) {
            TutorialItem item = (TutorialItem) this.steps.get(0);
            item.shown = true;
        }
    }

    /**
     * Example with three items and item 0 shown: item 0 is hidden and marked justShown, item 1 is
     * shown, and n becomes 2, not 3. From item 1, item 2 is shown and, since n reaches 3, it is
     * also marked justShown as the last item. From item 2 nothing follows, so no item stays shown
     * and isFinished returns true.
     */
    public void advance() {
        int n = indexOfShown();
        if (n >= 0) {
            TutorialItem item = (TutorialItem) this.steps.get(n);
            item.shown = false;
            item.justShown = true;
            n++;
            if (n < this.steps.size()) {
                TutorialItem item2 = (TutorialItem) this.steps.get(n);
                item2.shown = true;
                n++;
                if (n == this.steps.size())
                    item2.justShown = true;
            }
        }
    }

    public void setStep(TutorialStep step) {
        this.step = step;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "count=" + this.steps.size();
    }


    public enum TutorialStep {
        TUTORIAL_UNKNOW(0),
        TUTORIAL_CONQUERING_SINGLE_PROVINCE(1),
        TUTORIAL_CONQUERING_COUNTRY_PROVINCES(2);

        private static Map<Integer, TutorialStep> map = new HashMap<Integer, TutorialStep>();
        private final int id;

        static {
            TutorialStep[] tutorialSteps = TutorialStep.values();
            for (TutorialStep tutorialStep : tutorialSteps) {
                map.put(tutorialStep.id, tutorialStep);
            }
        }

        TutorialStep(int id) {
            this.id = id;
        }


        /**
         * Looks the id up in the map built once at class initialisation. An id with no constant,
         * such as 3, gives null.
         */
        public static TutorialStep fromId(int id) {
            return map.get(id);
        }

        public int getId() {
            return this.id;
        }
    }

}
