package app.mapview;

/**
 * Receives the totals of a turn: for a country (typeOfNumber 1, or 2 for its present value), the
 * total of its territories, the turn's progress in percent (maxTerritories, -9999 = unchanged) and
 * a second percentage (setType).
 */
public interface MapEventListener {
    /**
     * A maxTerritories of -9999 is a marker, not a percentage, and must not be shown or used as
     * one.
     */
    void onMapEvent(Territory category, int typeOfNumber, int totalTerritories, int maxTerritories,
                    int scoreCountries, int setType);
}
