package eu.valriza.game.caltazo;

/**
 * The country kinds (co_mode) that are not offered as a game's countries: the same four that the
 * map's country choice leaves out (MapShape's KIND_MINOR, KIND_MINOR_ALT, KIND_MAJOR_ALT,
 * KIND_SPECIAL: sea, marker, dependency, ocean).
 */
public abstract class CountryKind {
    public static final int FIRST_EXCLUDED_MODE = 2;
    public static final int SECOND_EXCLUDED_MODE = 5;
    public static final int THIRD_EXCLUDED_MODE = 4;
    public static final int FOURTH_EXCLUDED_MODE = 1;
}
