package app.mapview;

/**
 * Receives what happens on the map view: a button (its id in clicks), a tap on a province
 * (clicks 0), a pinch (ZOOM_IN / ZOOM_OUT with the factor in mult), or the control codes 1000000
 * (the view has centred on its selection) and 1000001 (a pan would carry the map off the screen).
 */
public interface OnItemClickListener {
    /**
     * clicks is a button id, 0 for a province tap, or a control code, so no button id may be 0,
     * 1000000 or 1000001.
     */
    void onItemClick(TerritoryShape shape, int clicks, boolean syncAll, boolean mapAction, float mult,
                     int sideMode, long actionId, int typeOfAction, String actionCode,
                     String countryCode, int modeType, int linkType);
}
