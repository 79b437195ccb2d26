/*
 * Robolectric tests, with native graphics, of the country list that the main screen opens from its
 * options menu after `StartTest.startApp`. Helpers read views by id, read the laid-out rows of the
 * `ListView`, change country records through `DatabaseQueries` and `saveLocation`, click radio
 * buttons and pick entries from the long-press context menu. Tests check counts, names and flags,
 * search, the filter panel and the sort order kept in `Preferences`. They also check that a row or
 * a menu entry reaches either the `MapEditFragment` editor or a `MapFragment`, with the ids that
 * the map stores in preferences.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.settings.Preferences;
import app.util.DatabaseQueries;
import caltazo.database.Country;

/** The country list, opened from the host's options menu after the real start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CountryListTest {

    /**
     * JUnit creates a new instance for each test, so each test reads the application afresh;
     * `main` is set only once `start` runs.
     */
    private final TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
    private MainActivity main;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start (splash, database, map) up to the main screen. */
    private void start() throws Exception {
        main = StartTest.startApp();
    }

    private void openList() {
        // The click alone only queues the screen change; idling runs the fragment work so the
        // list's views can be found.
        shadowOf(main).clickMenuItem(R.id.menu_countries);
        idle();
    }

    private <V extends View> V view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String rowText(int row, int id) {
        // `getChildAt` counts only laid-out rows, from the first visible one, so `row` means a row
        // on screen, not an adapter position.
        return ((TextView) ((ListView) view(R.id.countryListView)).getChildAt(row).findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListView list = view(R.id.countryListView);
        // Names are read from the subtitle field of each laid-out row, so rows scrolled out of
        // view are not included.
        for (int i = 0; i < list.getChildCount(); i++) names.add(rowText(i, R.id.item_subtitle));
        return names;
    }

    private void setCountry(String code, int continent, int type) {
        // Continent and type are stored as the plain ints given; the filter tests depend on these
        // values matching their radio options.
        Country country = DatabaseQueries.findCategoryByCode(app, code);
        country.setContinent(continent);
        country.setType(type);
        app.getDatabase().saveLocation(country);
    }

    /**
     * The index is the button's place among the group's children; clicking it checks that option,
     * and idling lets the list refilter.
     */
    private void check(int group, int index) {
        ((RadioGroup) view(group)).getChildAt(index).performClick();
        idle();
    }

    private MapEditFragment editor() {
        // The cast fails if the container holds any other fragment, so a passing cast already
        // shows that the editor opened.
        return (MapEditFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String pickFromContextMenu(int row, int item) {
        ListView list = view(R.id.countryListView);
        // A long click opens the context menu as an `AlertDialog`; its list supplies the title of
        // the entry before that entry is clicked.
        list.getChildAt(row).performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry's title is returned so a test can assert which action the index chose as well
        // as the result of that action.
        String title = menu.getAdapter().getItem(item).toString();
        menu.performItemClick(null, item, 0);
        idle();
        return title;
    }

    @Test
    public void listShowsEachCountryWithFlagNamesAndCountAndKeepsItsPlace() throws Exception {
        start();
        openList();
        // Forty rounds of idling with a 25 ms sleep give work done off the main thread up to about
        // a second to post its results, such as the row images.
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(25);
        }
        assertEquals("Countries gallery", text(R.id.countryListTitleView));
        assertEquals("4", text(R.id.itemsCountView));
        assertEquals("Tandor", rowText(0, R.id.item_subtitle));
        assertEquals("Ardenmoor", rowText(0, R.id.item_name));
        assertEquals("Ardenmoor", rowText(0, R.id.item_description));
        assertEquals("Halbrook", rowText(1, R.id.item_name));
        assertEquals("Kestmoor", rowText(1, R.id.item_description));
        assertEquals("Centre", rowText(1, R.id.item_visits));
        ImageView flag = ((ListView) view(R.id.countryListView)).getChildAt(1).findViewById(R.id.country_image);
        // The pixel at (24, 16) of the decoded `flag_gr` resource must equal the same pixel of the
        // bitmap drawn in row 1, which shows that the row uses that flag.
        int gravia = BitmapFactory.decodeResource(main.getResources(), R.drawable.flag_gr).getPixel(24, 16);
        assertEquals(gravia, ((BitmapDrawable) flag.getDrawable()).getBitmap().getPixel(24, 16));

        // Six copies of the `L_MR` record are saved with id 0 and new codes; the count of 10
        // asserted later (4 plus 6) shows that each save added a row.
        for (int i = 0; i < 6; i++) {
            Country copy = DatabaseQueries.findCategoryByCode(app, "L_MR");
            copy.setId(0);
            copy.setCode("L_Z" + i);
            copy.setCustomCode("L_Z" + i);
            copy.setCustomName("L_Z" + i);
            app.getDatabase().saveLocation(copy);
        }
        // Reopening loads the copies; the list is then scrolled to position 5 and reopened again,
        // and it must come back at that same first visible position.
        openList();
        ((ListView) view(R.id.countryListView)).setSelection(5);
        idle();
        openList();
        assertEquals("10", text(R.id.itemsCountView));
        assertEquals(5, ((ListView) view(R.id.countryListView)).getFirstVisiblePosition());
    }

    @Test
    public void searchByNameKeepsTheMatchesAndANameNoneHasLeavesNone() throws Exception {
        start();
        openList();
        ((TextView) view(R.id.searchEdit)).setText("grav");
        idle();
        // The lower-case "grav" matching "Gravia" shows that the search ignores case here.
        assertEquals("1", text(R.id.itemsCountView));
        assertEquals(List.of("Gravia"), names());
        ((TextView) view(R.id.searchEdit)).setText("Atlantis");
        idle();
        assertEquals("0", text(R.id.itemsCountView));
        // The adapter's count is checked as well, so the empty result is truly empty and not only
        // hidden rows.
        assertEquals(0, ((ListView) view(R.id.countryListView)).getCount());
        view(R.id.clearButton).performClick();
        idle();
        assertEquals("4", text(R.id.itemsCountView));
    }

    @Test
    public void filterPanelCountsItsFiltersAndSortTurnsTheOrderUpAndDown() throws Exception {
        start();
        openList();
        assertEquals(View.GONE, view(R.id.filterPanel).getVisibility());
        // The toggle shows an arrow for the panel's state and, in brackets, how many filters are
        // set: 0 while the panel is closed and nothing is chosen.
        assertEquals("Filter ▲(0)", text(R.id.filterToggleButton));
        view(R.id.filterToggleButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.filterPanel).getVisibility());
        assertEquals("Filter ▼(0)", text(R.id.filterToggleButton));
        // Sort-filter option 2 leaves no country in the default data; the category option chosen
        // next brings the bracket count to 2.
        check(R.id.sortFilterRadioGroup, 2);
        assertEquals("0", text(R.id.itemsCountView));
        check(R.id.categoryRadioGroup, 1);
        assertEquals("Filter ▼(2)", text(R.id.filterToggleButton));
        // Going back to sort-filter option 1, with the category still set, shows all 4 countries
        // again.
        check(R.id.sortFilterRadioGroup, 1);
        assertEquals("4", text(R.id.itemsCountView));
        view(R.id.filterToggleButton).performClick();
        idle();

        // The first click gives "Title ▲" with names in descending order; the second gives "Title
        // ▼" with names ascending.
        view(R.id.sortButton).performClick();
        idle();
        assertEquals("Title ▲", text(R.id.sortButton));
        assertEquals(List.of("Unclaimed lands", "Tandor", "Morvel", "Gravia"), names());
        view(R.id.sortButton).performClick();
        idle();
        assertEquals("Title ▼", text(R.id.sortButton));
        assertEquals(List.of("Gravia", "Morvel", "Tandor", "Unclaimed lands"), names());
    }

    /** The map screen shows, centred on that country or province. */
    private void assertMap(long countryId, long provinceId) {
        // A fresh `Preferences` reads the ids the map stored; -1 marks the side, country or
        // province, that is not used.
        Preferences preferences = new Preferences(app);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        assertEquals(countryId, preferences.getLong(Preferences.KEY_COUNTRY_ID));
        assertEquals(provinceId, preferences.getLong(Preferences.KEY_PROVINCE_ID));
    }

    @Test
    public void openingACountryItsMapAndAddingOneReachTheHost() throws Exception {
        start();
        // Setting `L_MR` to continent 1 and type 1 makes row 2's context menu offer "Map of the
        // provinces" at index 1, while row 1 offers "Open" there.
        setCountry("L_MR", 1, 1);
        openList();
        ListView list = view(R.id.countryListView);
        // A plain click on row 1 opens the editor for Gravia, whose database id must match
        // `mapId`.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        long gravia = DatabaseQueries.findCategoryByCode(app, "L_GR").getId();
        assertEquals(gravia, editor().mapId);
        openList();

        // Entry 0 of row 1 opens the map with Gravia's country id and no province (-1).
        assertEquals("Map of the regions", pickFromContextMenu(1, 0));
        assertMap(gravia, -1);
        openList();
        assertEquals("Open", pickFromContextMenu(1, 1));
        assertEquals(gravia, editor().mapId);
        openList();
        // Entry 1 of row 2 opens the map with `L_MR01`'s province id and no country (-1).
        assertEquals("Map of the provinces", pickFromContextMenu(2, 1));
        assertMap(-1, DatabaseQueries.findByName(app, "L_MR01").getId());
        openList();

        // The add button opens the editor with `mapId` 0, for a new record.
        view(R.id.addButton).performClick();
        idle();
        assertEquals(0, editor().mapId);
    }

    /** The province the map shown is centred on (its selection). */
    private long centre() {
        // The map is taken as the first child of the territories container, and its selected
        // polygon is the province it is centred on.
        return ((app.mapview.MapView) ((android.view.ViewGroup) view(R.id.territories)).getChildAt(0)).getSelectedPolygon();
    }

    @Test
    public void theMapsOfACountryAreCentredOnItAndOnItsCentralProvince() throws Exception {
        start();
        setCountry("L_MR", 1, 1);
        view(R.id.cb_start).performClick();
        idle();
        // The map loader's store turns province codes into shape ids, so the expected centre can
        // be compared with `getSelectedPolygon`.
        MapShape store = app.getMapLoader().getStore();
        openList();
        pickFromContextMenu(1, 0);
        // The regions map of row 1 must be centred on the shape of Gravia's central province.
        assertEquals(store.findShape(DatabaseQueries.findCategoryByCode(app, "L_GR").getProvinceCentral()).getInfo().getId(), centre());
        openList();
        pickFromContextMenu(2, 1);
        assertEquals(store.findShape("L_MR01").getInfo().getId(), centre());
    }

    @Test
    public void theProvincesOfACountryWithNoCentralProvinceOpenOnItsRegions() throws Exception {
        start();
        setCountry("L_MR", 1, 1);
        Country morvel = DatabaseQueries.findCategoryByCode(app, "L_MR");
        // With an empty central province, the provinces entry must fall back to the country's own
        // map.
        morvel.setProvinceCentral("");
        app.getDatabase().saveLocation(morvel);
        openList();
        assertEquals("Map of the provinces", pickFromContextMenu(2, 1));
        // Country id set and province -1 shows the fallback went to the regions map and not to a
        // province.
        assertMap(morvel.getId(), -1);
    }

    @Test
    public void continentAndTypeFiltersKeepOnlyTheirCountriesAndAreKept() throws Exception {
        start();
        setCountry("L_GR", 8, 0);
        setCountry("L_MR", 32, 1);
        openList();
        // Expected counts for each of the seven continent options after Gravia gets continent 8
        // and type 0, and Morvel continent 32 and type 1; the loop ends with option 6 checked.
        String[] byContinent = {"4", "2", "0", "0", "1", "0", "1"};
        for (int i = 0; i < 7; i++) {
            check(R.id.sortFilterRadioGroup, i);
            assertEquals("continent option " + i, byContinent[i], text(R.id.itemsCountView));
        }
        String[] byType = {"1", "0", "1"};
        // The three type options are tried with continent option 6 still checked; the loop ends
        // with type option 2.
        for (int i = 0; i < 3; i++) {
            check(R.id.categoryRadioGroup, i);
            assertEquals("type option " + i + " on the islands", byType[i], text(R.id.itemsCountView));
        }
        // Continent option 0 with type option 2 gives 1; type option 1 then gives 3.
        check(R.id.sortFilterRadioGroup, 0);
        assertEquals("1", text(R.id.itemsCountView));
        check(R.id.categoryRadioGroup, 1);
        assertEquals("3", text(R.id.itemsCountView));

        // On reopening, both the count and the checked type button must be restored, so the
        // filters are kept between openings.
        openList();
        assertEquals("3", text(R.id.itemsCountView));
        assertEquals(1, ((RadioGroup) view(R.id.categoryRadioGroup)).indexOfChild(
                view(((RadioGroup) view(R.id.categoryRadioGroup)).getCheckedRadioButtonId())));
    }

    @Test
    public void sortToggleFlipsTheStoredOrderAndTheListOpensInIt() throws Exception {
        start();
        // The stored order "02" must make the list open as "Title ▼" with names ascending, without
        // any click.
        new Preferences(app).putString(Preferences.KEY_SORT_ORDER, "02");
        openList();
        assertEquals("Title ▼", text(R.id.sortButton));
        assertEquals(List.of("Gravia", "Morvel", "Tandor", "Unclaimed lands"), names());
        // One click flips the order, and the reopened list must read the flipped order back from
        // preferences.
        view(R.id.sortButton).performClick();
        idle();
        openList();
        // The toggled order is stored as "01", and the list then opens as "Title ▲" with names
        // descending.
        assertEquals("01", new Preferences(app).getString(Preferences.KEY_SORT_ORDER, ""));
        assertEquals("Title ▲", text(R.id.sortButton));
        assertEquals(List.of("Unclaimed lands", "Tandor", "Morvel", "Gravia"), names());
    }
}
