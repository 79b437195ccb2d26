/*
 * Each test opens the list through `openGames`, which may first add games with
 * `DatabaseQueries.createPage`. Helpers read the titles by asking the adapter to draw each row,
 * and they open a row's context menu by scrolling it into view and long-pressing it. Database
 * effects are checked with raw SQL on the tables `ma`, `mc`, `mp`, `pr`, `co` and `sc`, through
 * `count` and `owners`. `createGame` and `save` drive the editor and return the message of an
 * error dialog, or null when none appeared. Map-related tests wait for `MapFragment` and reuse
 * `MapScreenTest` helpers to act on the shown map.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gallery.image.ProvinceData;
import app.mapview.MapView;
import app.mapview.TerritoryShape;
import app.settings.Preferences;
import app.util.DatabaseQueries;
import caltazo.database.GameRecord;

/**
 * The games list and the record editor, driven through the real start and the host as a user
 * would: the options menu, the list's rows, buttons and context menu, the editor's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /**
     * `main` and `app` are set only by `openGames`, so every test must call it before any other
     * helper.
     */
    private MainActivity main;
    private TMApplication app;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The real start, then the options menu's "Games". */
    private void openGames(String... moreGames) throws Exception {
        main = StartTest.startApp();
        app = (TMApplication) main.getApplication();
        for (String name : moreGames) {
            // The extra games are created before the list opens, so the first listing already
            // contains them.
            DatabaseQueries.createPage(app, name);
        }
        idle();
        // `clickMenuItem` reports whether the menu item was handled, so a missing item fails here
        // rather than later.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_games));
        idle();
    }

    private ListView list() {
        return main.findViewById(R.id.home_list);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Titles of the list's rows, as the adapter draws them (the header row left out). */
    private List<String> titles() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        // Position 0 is the header, so counting starts at 1.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            // `getView` with no view to reuse draws every row, including those scrolled out of
            // view, unlike `getChildAt`.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.record_title)).getText().toString());
        }
        return titles;
    }

    private void search(String text) {
        ((EditText) main.findViewById(R.id.search_field)).setText(text);
        idle();
    }

    /** Long-presses the row of that game and picks the context menu's item at that index. */
    private void contextItem(String game, int item) {
        ListView list = list();
        // One is added to step over the header; a name that is not listed gives `indexOf` -1,
        // which lands on the header.
        int position = titles().indexOf(game) + 1;
        // Scrolling the row into view first is needed because `getChildAt` reaches only laid-out
        // rows, indexed from the first visible one.
        list.setSelection(position);
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.showContextMenuForChild(row));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the menu title confirms that the long press opened the menu for the intended
        // game.
        assertEquals("Game '" + game + "'", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    private void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private GameRecord game(String name) {
        return DatabaseQueries.findPageByNameAndIndex(app, name, 0);
    }

    private int count(String sql, Object... args) {
        String[] values = new String[args.length];
        // `rawQuery` takes its arguments as strings, so each one is converted with
        // `String.valueOf`.
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        Cursor cursor = app.getDatabase().getDatabase().rawQuery(sql, values);
        // A `count(*)` query always returns exactly one row, so moving to the first row and
        // reading column 0 gives the count.
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /** The province codes of the game, each with the code of the country that holds it now. */
    private List<String> owners(long gameId) {
        // Each `mp` row links a province (`pr`) to a game country (`mc`) whose country is in `co`;
        // ordering by province code lets two games' lists be compared item by item.
        Cursor cursor = app.getDatabase().getDatabase().rawQuery("select pr.pr_code, co.co_code from mp"
                + " join pr on pr._id = mp.pr_id join mc on mc._id = mp.mc_id join co on co._id = mc.co_id"
                + " where mc.ma_id = ? order by pr.pr_code", new String[]{String.valueOf(gameId)});
        // Each entry reads "province=country", for example `L_TD01=L_TD`, the form the tests below
        // build and edit.
        List<String> owners = new ArrayList<>();
        while (cursor.moveToNext()) owners.add(cursor.getString(0) + "=" + cursor.getString(1));
        cursor.close();
        return owners;
    }

    /**
     * The record editor, opened with the list's add button: name, type (spinner position; 0 is
     * "Select…"), for type 3 the level and the countries (indexes in the choice dialog), then Save.
     * Returns the error dialog's message, or null when the editor closed.
     */
    private String createGame(String name, int type, int level, int... countries) {
        click(R.id.scroll_top_button);
        ((EditText) main.findViewById(R.id.nameInput)).setText(name);
        ((Spinner) main.findViewById(R.id.typeSpinner)).setSelection(type);
        // Idling after the spinner change lets the editor react to the type, which type 3 needs
        // before its level spinner and choose button are used.
        idle();
        if (type == 3) {
            ((Spinner) main.findViewById(R.id.levelSpinner)).setSelection(level);
            idle();
            click(R.id.chooseButton);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            for (int country : countries) {
                // Each click toggles that index in the multi-choice dialog; the positive button
                // then confirms the chosen set.
                shadowOf(choice).clickOnItem(country);
            }
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return save();
    }

    private String save() {
        // Dialogs from earlier steps are forgotten, so a non-null latest dialog after Save can
        // only be an error raised by this save.
        ShadowAlertDialog.reset();
        click(R.id.saveButton);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        return error == null ? null : shadowOf(error).getMessage().toString();
    }

    @Test
    public void listShowsSearchesAndKeepsItsPlace() throws Exception {
        openGames("Second game", "Third game", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth");
        // Rows list the games in creation order, with the start's "My map" first.
        assertEquals(Arrays.asList("My map", "Second game", "Third game", "Fourth", "Fifth", "Sixth",
                "Seventh", "Eighth"), titles());
        assertEquals("8", text(R.id.count_field));
        View row = list().getAdapter().getView(2, null, list());
        // The second game's subtitle shows "2", and its date must match the pattern of
        // year-month-day hours:minutes.
        assertEquals("2", ((TextView) row.findViewById(R.id.record_subtitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.record_date)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        search("game");
        // "game" matches the two named "… game" but not "My map"; the button's "(1)" counts the
        // one filter set.
        assertEquals(Arrays.asList("Second game", "Third game"), titles());
        assertEquals("2", text(R.id.count_field));
        assertEquals("Filter: hide (1)", text(R.id.toggle_filter_button));
        // Clearing the filter brings back all 8 titles.
        click(R.id.clear_filter_button);
        assertEquals(8, titles().size());

        // Hiding the panel after clearing shows "show (0)", since no filter is left.
        click(R.id.toggle_filter_button);
        assertEquals(View.GONE, main.findViewById(R.id.filter_panel).getVisibility());
        assertEquals("Filter: show (0)", text(R.id.toggle_filter_button));

        DatabaseQueries.createPage(app, "Ninth");
        // Both reload and reset rebuild the list from the database, so a game created afterwards
        // appears last.
        click(R.id.reload_button);
        assertEquals("Ninth", titles().get(8));
        DatabaseQueries.createPage(app, "Tenth");
        click(R.id.reset_button);
        assertEquals("Tenth", titles().get(9));

        list().setSelection(5);
        idle();
        assertEquals(5, list().getFirstVisiblePosition());
        // Opening the list again from the menu must keep it scrolled to position 5.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_games));
        idle();
        assertEquals(5, list().getFirstVisiblePosition());
    }

    @Test
    public void editorCreatesAGameAndRefusesEmptyOrTakenNames() throws Exception {
        openGames();
        // An empty name is refused with an error; the menu is then used to get back to the list
        // for the next attempt.
        assertEquals("Please fill in this field. Name", createGame("", 1, 0));
        shadowOf(main).clickMenuItem(R.id.menu_games);
        idle();
        assertEquals("A game with this name exists already. Game name", createGame("My map", 1, 0));
        shadowOf(main).clickMenuItem(R.id.menu_games);
        idle();
        // The game table takes no new row, as on a full disk: the editor stays with its input.
        app.getDatabase().getDatabase().execSQL(
                "CREATE TRIGGER full BEFORE INSERT ON ma BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        // The failed insert raises no error dialog, so `createGame` returns null, yet the editor
        // stays open with the name still typed.
        assertNull(createGame("Conquest", 1, 0));
        assertEquals("Conquest", text(R.id.nameInput));
        app.getDatabase().getDatabase().execSQL("DROP TRIGGER full");

        // Once the trigger is dropped, a second Save from the same editor succeeds.
        assertNull(save());
        assertEquals(Arrays.asList("My map", "Conquest"), titles());
        GameRecord game = game("Conquest");
        assertEquals(1, game.getType());
        // The new game's position is 2, after "My map".
        assertEquals(2, game.getPosition());
        // A type 1 game starts with the same province owners as "My map".
        assertEquals(owners(game("My map").getId()), owners(game.getId()));
    }

    @Test
    public void editorRenamesAGame() throws Exception {
        openGames();
        // Context entry 0 opens the editor on an existing game, where the type can no longer be
        // changed.
        contextItem("My map", 0);
        assertEquals("My map", text(R.id.nameInput));
        assertFalse(main.findViewById(R.id.typeSpinner).isEnabled());
        ((EditText) main.findViewById(R.id.nameInput)).setText("Old world");
        assertNull(save());
        assertEquals(Arrays.asList("Old world"), titles());
        // Exactly one row has the new name and the list holds only "Old world", so the rename
        // changed the row instead of adding one.
        assertEquals(1, count("select count(*) from ma where ma_name = ?", "Old world"));
        // Going back from the list after the rename returns to the menu fragment.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    /** Waits until the map screen shows, once the game's map is loaded. */
    private void waitForMap() throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, and stops early once the map screen
        // shows; the wait itself never fails.
        for (int i = 0; i < 200 && !(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** The map screen shows the game's map once it is loaded; then back to the games list. */
    private void assertMapOf(String name) throws InterruptedException {
        waitForMap();
        long id = game(name).getId();
        // Both the page id stored in preferences and the game id of the loader's store must be
        // this game's id.
        assertEquals(id, new Preferences(main).getLong(Preferences.PAGE_ID));
        assertEquals(id, app.getMapLoader().getStore().getGameId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapFragment);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_games));
        idle();
    }

    @Test
    public void openDisplayAndPlayShowTheMapOfThatGame() throws Exception {
        openGames("Second game", "Third game");
        ListView list = list();
        // A plain click on adapter position 2 opens "Second game", the first of the extra games.
        list.performItemClick(list.getChildAt(2), 2, 0);
        idle();
        assertMapOf("Second game");

        // Context entries 1 and 3 must each open the map of the game they were chosen on.
        contextItem("Third game", 1);
        assertMapOf("Third game");
        contextItem("My map", 3);
        assertMapOf("My map");
    }

    @Test
    public void showTheMapShowsItToViewOnly() throws Exception {
        openGames();
        MapScreenTest.firstMapSeen(main);
        // Played first (Open): the conquest is left on with Gravia chosen.
        list().performItemClick(list().getChildAt(1), 1, 0);
        waitForMap();
        MapView played = MapScreenTest.shownMap(main);
        MapScreenTest.run(played);
        MapShape store = app.getMapLoader().getStore();
        // In the opened game, choosing `L_GR02` and then tapping `L_TD01` moves `L_TD01` to `L_GR`
        // in the database.
        MapScreenTest.choose(played, store, "L_GR02");
        MapScreenTest.tap(played, store.findShape("L_TD01"));
        assertEquals("L_GR", MapScreenTest.ownerInDb(main, "L_TD01"));
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_games));
        idle();

        // After context entry 1, pressing the status row leaves the status map unchanged.
        contextItem("My map", 1);
        MapView map = MapScreenTest.shownMap(main);
        MapScreenTest.run(map);
        int status = map.getStatusMap();
        MapScreenTest.press(map, ProvinceData.ROW_STATUS);
        assertEquals(status, map.getStatusMap());
        MapScreenTest.tap(map, store.findShape("L_TD02"));
        // A tap still selects `L_TD02`, but its owner stays `L_TD` both in the database and on the
        // map.
        assertEquals(store.findStateByCode("L_TD02").getInfo().getId(), map.getSelectedPolygon());
        assertEquals("L_TD", MapScreenTest.ownerInDb(main, "L_TD02"));
        assertEquals("L_TD", MapScreenTest.ownerOnMap(store, "L_TD02"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTurnGameMadeInTheRecordEditorShowsTheSeaInItsSeaColours() throws Exception {
        openGames();
        MapScreenTest.firstMapSeen(main);
        // A type 3 game at level 1, with the first country in the choice dialog; it appears at
        // adapter position 2.
        assertNull(createGame("Turns", 3, 1, 0));
        list().performItemClick(list().getChildAt(2), 2, 0);
        waitForMap();
        MapView map = MapScreenTest.shownMap(main);
        MapScreenTest.run(map);
        MapShape store = app.getMapLoader().getStore();
        assertEquals(3, DatabaseQueries.findPageById(app, store.getGameId()).getType());

        TerritoryShape sea = store.findShape("T_OC01");
        // Samples the pixel at the map's horizontal middle and 3 px above the bottom of the sea
        // shape's centre box; for y = 100 and height = 40 that is row 117.
        int oc = MapScreenTest.frame(map).getPixel(map.getWidth() / 2, (int) (sea.getCenter().y + sea.getCenter().height / 2 - 3));
        // Green and blue must each exceed red by more than 40; the pixel's hex value is the
        // failure message.
        assertTrue(Integer.toHexString(oc), Color.green(oc) > Color.red(oc) + 40 && Color.blue(oc) > Color.red(oc) + 40);
    }

    @Test
    public void clearAndDeleteAskFirst() throws Exception {
        openGames("Second game");
        long id = game("Second game").getId();
        List<String> start = owners(id);
        // Moves every province of the game to the game's lowest `mc` id, and the next statement
        // adds one `sc` row per game country, so clearing has something to undo.
        app.getDatabase().getDatabase().execSQL("update mp set mc_id = (select min(_id) from mc where ma_id = ?)"
                + " where mc_id in (select _id from mc where ma_id = ?)", new Object[]{id, id});
        app.getDatabase().getDatabase().execSQL("insert into sc (ma_id, co_id, sc_level, sc_value)"
                + " select ?, co_id, 1, 5 from mc where ma_id = ?", new Object[]{id, id});
        List<String> played = owners(id);

        // Context entry 4 asks to clear; the negative answer leaves the changed owners as they
        // were.
        contextItem("Second game", 4);
        assertEquals("Clear the game 'Second game'? Every province goes back to its first owner.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(played, owners(id));
        contextItem("Second game", 4);
        // The positive answer restores each province's starting owner and removes the game's `sc`
        // rows.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(start, owners(id));
        assertEquals(0, count("select count(*) from sc where ma_id = ?", id));

        // Context entry 2 asks to delete; the game stays after the negative answer and goes after
        // the positive one.
        contextItem("Second game", 2);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("My map", "Second game"), titles());
        contextItem("Second game", 2);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("My map"), titles());
        assertEquals(0, count("select count(*) from ma where _id = ?", id));
        assertEquals(0, count("select count(*) from mc where ma_id = ?", id));
        // Deleting also leaves no `mp` row whose `mc_origin_id` refers to a removed `mc` row.
        assertEquals(0, count("select count(*) from mp where mc_origin_id not in (select _id from mc)"));
    }

    @Test
    public void deletingTheLoadedGameMakesTheLatestOneCurrentAndLoadsItsMap() throws Exception {
        openGames("Second game");
        // Deleting "My map", the game loaded at the start, must load the map of "Second game"
        // instead.
        contextItem("My map", 2);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertMapOf("Second game");
    }

    @Test
    public void aNameTakenByAnotherGameIsRefusedOnRename() throws Exception {
        openGames("Second game");
        contextItem("Second game", 0);
        ((EditText) main.findViewById(R.id.nameInput)).setText("My map");
        // A name taken by another game is refused, but saving under the game's own name is
        // accepted.
        assertEquals("A game with this name exists already. Game name", save());
        ((EditText) main.findViewById(R.id.nameInput)).setText("Second game");
        assertNull(save());
        assertEquals(Arrays.asList("My map", "Second game"), titles());
    }

    @Test
    public void eachTypeWritesItsRows() throws Exception {
        openGames();
        List<String> own = owners(game("My map").getId());
        // A type 2 game, then a type 3 game at level 2 with choice indexes 0 and 2.
        assertNull(createGame("Empty", 2, 0));
        assertNull(createGame("Chosen", 3, 2, 0, 2));
        assertEquals(Arrays.asList("My map", "Empty", "Chosen"), titles());

        GameRecord empty = game("Empty");
        // The type 2 game gets one `mc` row for each row of `co`.
        assertEquals(count("select count(*) from co"), count("select count(*) from mc where ma_id = ?", empty.getId()));
        List<String> neutral = new ArrayList<>();
        // `replaceAll("=.*", "=L_LX")` swaps the country part of each entry, so all provinces but
        // `T_OC01` are expected under `L_LX`.
        for (String owner : own) neutral.add(owner.startsWith("T_OC01=") ? owner : owner.replaceAll("=.*", "=L_LX"));
        assertEquals(neutral, owners(empty.getId()));

        GameRecord chosen = game("Chosen");
        assertEquals(3, chosen.getType());
        assertEquals(2, chosen.getLevel());
        // L_LX, the two chosen and the sea's country, which keeps the sea
        assertEquals(4, count("select count(*) from mc where ma_id = ?", chosen.getId()));
        // The type 3 game differs only in that `L_GR04` goes to `L_GR` and `L_TD01` to `L_TD`.
        List<String> expected = new ArrayList<>(neutral);
        expected.set(neutral.indexOf("L_GR04=L_LX"), "L_GR04=L_GR");
        expected.set(neutral.indexOf("L_TD01=L_LX"), "L_TD01=L_TD");
        assertEquals(expected, owners(chosen.getId()));
    }

    @Test
    public void searchIgnoresCaseAndStaysWhenTheListReopens() throws Exception {
        openGames("Second game", "Third");
        // A mixed-case query still finds "Second game".
        search("sEcOnD");
        assertEquals(Arrays.asList("Second game"), titles());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_games));
        idle();
        // After reopening, the field shows the query upper-cased, and the list is still filtered
        // by it.
        assertEquals("SECOND", text(R.id.search_field));
        assertEquals(Arrays.asList("Second game"), titles());
    }
}
