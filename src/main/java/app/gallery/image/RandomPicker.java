package app.gallery.image;

import java.util.Random;

/**
 * Lightweight wrapper around a Random generator.
 **/
public class RandomPicker {
    private Random random;

    public RandomPicker() {
        this.random = new Random();
    }

    /**
     * Returns a random value below upper, raised to at least lower and capped at upper.
     */
    public int nextBounded(int upper, int lower) {
        // nextInt throws if upper is not positive.
        int value = random.nextInt(upper);
        if (value >= lower) {
            lower = value;
        }
        // With upper 10 and lower 3, a draw of 1 gives 3 and a draw of 7 gives 7. If lower is
        // above upper, upper is returned.
        return lower <= upper ? lower : upper;
    }
}
