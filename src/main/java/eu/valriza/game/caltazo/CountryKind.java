package eu.valriza.game.caltazo;

/**
 * The country kinds (co_mode) that are not offered as a game's countries: the same four that the
 * map's country choice leaves out (sea, marker, dependency, ocean).
 */
public abstract class CountryKind {
    public static final int FIRST_EXCLUDED_MODE = MapShape.KIND_MINOR;
    public static final int SECOND_EXCLUDED_MODE = MapShape.KIND_MINOR_ALT;
    public static final int THIRD_EXCLUDED_MODE = MapShape.KIND_MAJOR_ALT;
    public static final int FOURTH_EXCLUDED_MODE = MapShape.KIND_SPECIAL;
}
