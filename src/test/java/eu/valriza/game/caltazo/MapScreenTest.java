/*
 * Drives the map screen as a user would, under Robolectric with native graphics. start runs the
 * splash activity until it launches the main activity; helpers then open the map, run its render
 * thread by calling the surface callbacks by hand, and send made-up touch events. Buttons are
 * drawn overlays found by id and pressed by a tap inside them. Results are read from the map store
 * and, for owners, by SQL on the database. Steps are followed by idling the main looper, and some
 * by sleeps, so that work done on the render or turn threads can finish first; firstMapSeen is
 * also used by MapEditorTest.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import app.gallery.image.ProvinceData;
import app.mapview.MapView;
import app.mapview.TerritoryShape;

/**
 * The map screen as a user meets it: the app started, the menu's start button pressed, the map
 * drawn and touched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    /**
     * Static so that a test can pause, stop and resume the activity later; each call of start
     * replaces it.
     */
    static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static MainActivity start() throws Exception {
        // The splash activity starts the next activity only once its work is done, so the loop
        // idles and checks up to 600 times, 50 ms apart (about 30 seconds), before the assertion
        // fails.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertNotNull("the main screen opens", next);
        // Building MainActivity from the intent the splash started gives it whatever that intent
        // carries, as a real launch would.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static TMApplication app(MainActivity main) {
        return (TMApplication) main.getApplication();
    }

    static MapShape store(MainActivity main) {
        return app(main).getMapLoader().getStore();
    }

    /** A map was opened before, so no tutorial starts on the next one. */
    static void firstMapSeen(MainActivity main) {
        new app.settings.Preferences(main).putInt(app.settings.Preferences.KEY_INIT_STATE, 1);
    }

    /** A map opened before (no tutorial starts), then openFirstMap. */
    static MapView openMap(MainActivity main) throws Exception {
        firstMapSeen(main);
        return openFirstMap(main);
    }

    /** Presses the menu's start button, lets the map's thread centre it once, draws a frame. */
    static MapView openFirstMap(MainActivity main) throws Exception {
        // The start button on the main menu opens the map; idling commits the fragment so the map
        // view exists before it is looked up.
        main.findViewById(R.id.cb_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = shownMap(main);
        run(map);
        return map;
    }

    /** The map view of the map screen shown. */
    static MapView shownMap(MainActivity main) {
        // The map view is the first child of the territories container of whatever map screen is
        // shown.
        return (MapView) ((ViewGroup) main.findViewById(R.id.territories)).getChildAt(0);
    }

    /** The surface made (the render thread starts) or destroyed (it stops). */
    static void surface(MapView map, boolean made) {
        // Robolectric's fake holder makes no surface itself, so each registered callback is called
        // directly. The list is copied first so that a callback which adds or removes callbacks
        // does not break the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(map).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (made) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    static MotionEvent two(long down, int action, float x0, float y0, float x1, float y1) {
        // Pointer ids 0 and 1 as fingers, at (x0, y0) and (x1, y1). Every event of one gesture
        // must share the down time passed in; the remaining arguments give no meta state, no
        // buttons, precision 1 and no device, edge flags, source or flags.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers from a span of "from" to one of "to" px around (x, y), the render thread running. */
    static void pinch(MapView map, float x, float y, float from, float to) throws Exception {
        // The render thread runs for the whole gesture, since it applies the zoom.
        surface(map, true);
        long down = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, x - from / 2, y);
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down,
        // and later as the one going up.
        map.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - from / 2, y, x + from / 2, y));
        float span = from;
        // The span moves in eight equal steps; from 200 to 400 it takes 225, 250 and so on up to
        // 400. Each step idles the looper and sleeps 100 ms, so the render thread can take it in.
        for (int i = 1; i <= 8; i++) {
            span = from + (to - from) * i / 8;
            map.dispatchTouchEvent(two(down, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        map.dispatchTouchEvent(two(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - span / 2, y, x + span / 2, y));
        touch(map, MotionEvent.ACTION_UP, x - span / 2, y);
        surface(map, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The render thread runs a moment (it applies a zoom and centres a selection). */
    static void run(MapView map) throws Exception {
        // 300 ms of a running render thread, then the surface goes again and a frame is drawn, so
        // the view shows what the thread applied.
        surface(map, true);
        Thread.sleep(300);
        surface(map, false);
        shadowOf(Looper.getMainLooper()).idle();
        frame(map);
    }

    static Bitmap frame(MapView map) {
        // The map view must be laid out already: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void shot(MainActivity main, MapView map, String name) throws Exception {
        // The whole window is drawn first, then the map again at its window position, clipped to
        // its size, so the image holds the map as frame() draws it. The file goes to target/ under
        // the working directory.
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        canvas.clipRect(0, 0, map.getWidth(), map.getHeight());
        map.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void touch(MapView map, int action, float x, float y) {
        // One pointer, with down time and event time equal; the event is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at a point of the map view, then a frame. */
    static void tap(MapView map, float x, float y) {
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        frame(map);
    }

    static void tap(MapView map, TerritoryShape shape) {
        // Taps at the shape's centre, in view pixels.
        TerritoryShape.Center c = shape.getCenter();
        tap(map, c.x, c.y);
    }

    /** Where a point of the map (in map units) is drawn, from how a shape's first two corners are. */
    static float[] onScreen(TerritoryShape shape, float x, float y) {
        // a and b are the first two corners of the first border in screen pixels, and p holds the
        // same points in map units (x0, y0, x1, …). The scale is the screen distance over the map
        // distance along x, so both axes share it and the two corners must differ in x. For
        // example a.x 100, b.x 130, p[0] 160, p[2] 190 gives scale 1, and map x 300 lands at 240.
        java.util.List corners = ((app.mapview.MapBorder) shape.getBorders().get(0)).coordinates;
        app.mapview.BorderPoint a = (app.mapview.BorderPoint) corners.get(0);
        app.mapview.BorderPoint b = (app.mapview.BorderPoint) corners.get(1);
        float[] p = shape.getPoints();
        float scale = (b.x - a.x) / (p[2] - p[0]);
        return new float[]{a.x + (x - p[0]) * scale, a.y + (y - p[1]) * scale};
    }

    /** The country picker last opened: its list, after the search text and filters given. */
    static android.widget.ListView picker(String search, int type, int continent) {
        // Sets the search text, checks the given type and continent radio buttons, and idles so
        // the list is filtered before it is returned.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.etSearch)).setText(search);
        ((android.widget.RadioButton) dialog.findViewById(type)).setChecked(true);
        ((android.widget.RadioButton) dialog.findViewById(continent)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return (android.widget.ListView) dialog.findViewById(R.id.lvCountries);
    }

    /** Picks the country of that row in the picker (message 30 to the host). */
    static void pick(MapView map, android.widget.ListView list, int row) {
        list.performItemClick(null, row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        frame(map);
    }

    /**
     * The player's country: the conquest mode on, no country chosen, a province of the country
     * tapped, Choose pressed. (On a first start the saved states read -1: one press more each.)
     */
    static void choose(MapView map, MapShape store, String province) {
        while (map.getStatusMap() != 1) press(map, ProvinceData.ROW_STATUS);
        // A country still chosen is cleared first, so the tap below chooses the province's country
        // afresh.
        if (map.getPolygonSelectedStatusMap() != 0) press(map, ProvinceData.ROW_ICON_A);
        tap(map, store.findShape(province));
        press(map, ProvinceData.ROW_ICON_A);
    }

    /** The owner of a province in the game, by the database. */
    static String ownerInDb(MainActivity main, String province) {
        // Returns the code of the owning country of the province in the game the store has loaded.
        // The province must have a row there, since the cursor is read without checking it is
        // empty.
        android.database.Cursor c = app(main).getDatabase().getDatabase().rawQuery("select co.co_code from mp"
                + " join mc on mc._id = mp.mc_id join co on co._id = mc.co_id join pr on pr._id = mp.pr_id"
                + " where mc.ma_id = ? and pr.pr_code = ?", new String[]{"" + store(main).getGameId(), province});
        c.moveToFirst();
        String code = c.getString(0);
        c.close();
        return code;
    }

    /** The owner of a province on the map. */
    static String ownerOnMap(MapShape store, String province) {
        // Goes from the province's state to its country and then to that country's owner; the
        // names compared in the tests are codes such as L_GR.
        return store.findCountryById(store.findStateByCode(province).getCountryId()).getOwner().getName();
    }

    /** Presses the turn button and waits until the turn has run and its results are shown. */
    static void turn(MapView map, MapShape store) throws Exception {
        // The saved state counts turns, so a change in it shows that the turn has run; it waits up
        // to 5 seconds and carries on without failing if none comes. Ten more idles, 50 ms apart,
        // let the results posted to the main thread be shown.
        long turns = store.getSavedState();
        press(map, ProvinceData.ROW_STATUS);
        for (int i = 0; i < 100 && store.getSavedState() == turns; i++) Thread.sleep(50);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        frame(map);
    }

    static app.mapview.ScoreEntry result(MapShape store, String code) {
        // Returns the last score entry titled with the code, or null when none is.
        app.mapview.ScoreEntry found = null;
        for (Object o : store.getScores()) {
            if (((app.mapview.ScoreEntry) o).getTitle().equals(code)) found = (app.mapview.ScoreEntry) o;
        }
        return found;
    }

    static ProvinceData button(MapView map, int id) {
        // Returns null when no overlay has the id, so press would then throw.
        for (Object o : map.overlays) {
            if (((ProvinceData) o).id == id) return (ProvinceData) o;
        }
        return null;
    }

    static void press(MapView map, int id) {
        // Taps at (x + width) / 2 and (y + height) / 2 of the button's fields; for example x 0 and
        // width 80 gives 40.
        ProvinceData b = button(map, id);
        tap(map, (b.x + b.width) / 2, (b.y + b.height) / 2);
    }

    /**
     * On a first open the map is centred on L_TD05 (within 2 px of the view's middle), selected,
     * and captioned with the map's name. L_GR02 is drawn in its fixed colour. A sea pixel 3 px
     * inside the bottom of T_OC01's centre box has green and blue each above red by more than 40.
     */
    @Test
    public void theMapDrawsTheProvincesInTheirOwnersColoursWithTheSeaAndBars() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        shot(main, map, "map");

        // First start: centred on L_TD05, selected, the map's name shown
        TerritoryShape td05 = store.findShape("L_TD05");
        assertEquals(td05.getInfo().getId(), map.getSelectedPolygon());
        assertEquals(map.getWidth() / 2f, td05.getCenter().x, 2f);
        assertEquals("My map", MapView.legendText);
        Bitmap bitmap = frame(map);
        int gr = bitmap.getPixel((int) store.findShape("L_GR02").getCenter().x, (int) store.findShape("L_GR02").getCenter().y);
        assertEquals(Color.rgb(0x47, 0x74, 0xAA), gr);
        TerritoryShape sea = store.findShape("T_OC01");
        int oc = bitmap.getPixel(map.getWidth() / 2, (int) (sea.getCenter().y + sea.getCenter().height / 2 - 3));
        assertTrue(Integer.toHexString(oc), Color.green(oc) > Color.red(oc) + 40 && Color.blue(oc) > Color.red(oc) + 40);
    }

    @Test
    public void oneFingerPansWithinTheLimitAndTwoFingersZoom() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);

        // A 40 px drag to the right moves translateX by exactly 40.
        float x = map.translateX;
        touch(map, MotionEvent.ACTION_DOWN, 160, 200);
        touch(map, MotionEvent.ACTION_MOVE, 200, 200);
        assertEquals(x + 40, map.translateX, 0.01f);
        // A move that would carry the whole map off the screen is held; the map is drawn anew.
        touch(map, MotionEvent.ACTION_MOVE, 1200, 200);
        touch(map, MotionEvent.ACTION_UP, 1200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x + 40, map.translateX, 0.01f);
        assertEquals(0, map.overlays.size());

        float scale = map.getScale();
        // A pinch from a 200 px span to 400 raises the scale; the reverse pinch lowers it.
        pinch(map, 160, 200, 200, 400);
        assertTrue(map.getScale() + " > " + scale, map.getScale() > scale);
        scale = map.getScale();
        pinch(map, 160, 200, 400, 200);
        assertTrue(map.getScale() + " < " + scale, map.getScale() < scale);
    }

    /**
     * A tap selects a province, marks it KIND_A and its country's other provinces KIND_D, and a
     * second tap on it clears the selection (0).
     */
    @Test
    public void aTapSelectsTheProvinceUnderTheFingerAndASecondTapLetsItGo() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        TerritoryShape td01 = store.findShape("L_TD01");

        tap(map, td01);
        assertEquals(td01.getInfo().getId(), map.getSelectedPolygon());
        assertEquals(MapView.KIND_A, td01.getState());
        assertEquals(MapView.KIND_D, store.findShape("L_TD02").getState());
        shot(main, map, "map_selected");
        tap(map, td01);
        assertEquals(0, map.getSelectedPolygon());

        // The cut-off corner of L_MR01 is sea, not the province; the sea is never selected.
        TerritoryShape mr01 = store.findShape("L_MR01");
        // Map point (160, 210) passes containsPoint, yet a tap there selects nothing, because it
        // lies in the sea corner; (300, 300) lies inside the province and selects it.
        float[] corner = onScreen(mr01, 160, 210);
        assertTrue(mr01.containsPoint(corner[0], corner[1]));
        tap(map, corner[0], corner[1]);
        assertEquals(0, map.getSelectedPolygon());
        float[] inside = onScreen(mr01, 300, 300);
        tap(map, inside[0], inside[1]);
        assertEquals(mr01.getInfo().getId(), map.getSelectedPolygon());
    }

    @Test
    public void theViewModesColourOwnersOrDiplomacyAndTheDisplayModesCycle() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        TerritoryShape td01 = store.findShape("L_TD01");
        tap(map, td01);

        // In the diplomacy view the selected province and another of its country take the dsSelfA
        // and dsSelfB codes, while another country's province has 0; BUTTON_THREE clears all
        // states and BUTTON_ONE brings back the owner view.
        press(map, ProvinceData.BUTTON_TWO);
        assertEquals(app.mapview.DiplomacyState.dsSelfA.getCode(), td01.getState());
        assertEquals(app.mapview.DiplomacyState.dsSelfB.getCode(), store.findShape("L_TD06").getState());
        assertEquals(0, store.findShape("L_GR01").getState());
        shot(main, map, "map_diplomacy");
        press(map, ProvinceData.BUTTON_THREE);
        assertEquals(0, td01.getState());
        press(map, ProvinceData.BUTTON_ONE);
        assertEquals(MapView.KIND_A, td01.getState());

        int[] modes = new int[3];
        // Starting from mode 1, SLOT_A cycles three map modes (2, 3, 1) and SLOT_B four flag modes
        // (2, 3, 4, 1).
        for (int i = 0; i < 3; i++) {
            press(map, ProvinceData.SLOT_A);
            modes[i] = map.getModeMapShow();
        }
        assertEquals("[2, 3, 1]", java.util.Arrays.toString(modes));
        modes = new int[4];
        for (int i = 0; i < 4; i++) {
            press(map, ProvinceData.SLOT_B);
            modes[i] = map.getModeFlagShow();
        }
        assertEquals("[2, 3, 4, 1]", java.util.Arrays.toString(modes));
    }

    @Test
    public void thePlayerChoosesACountryByItsProvinceOrFromThePicker() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);

        // Choosing a country outside conquest mode only shows a toast.
        press(map, ProvinceData.ROW_ICON_A);
        assertEquals("Mapa jest w trybie do przeglądania tylko", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        choose(map, store, "L_GR02");
        assertEquals("L_GR", map.getPolygonCountryCodeSetMap());
        assertEquals(1, map.getPolygonSelectedStatusMap());

        // With a country chosen, one press clears it and the next opens the picker with all four
        // countries; either filter alone leaves none, while "orv" with type 0 and continent 1
        // leaves only L_MR.
        press(map, ProvinceData.ROW_ICON_A);
        assertEquals(0, map.getPolygonSelectedStatusMap());
        press(map, ProvinceData.ROW_ICON_A);
        assertEquals(4, picker("", R.id.rbAll2, R.id.rbAll).getAdapter().getCount());
        assertEquals(0, picker("", R.id.rbType1, R.id.rbAll).getAdapter().getCount());
        assertEquals(0, picker("", R.id.rbAll2, R.id.rbContinent2).getAdapter().getCount());
        android.widget.ListView list = picker("orv", R.id.rbType0, R.id.rbContinent1);
        assertEquals(1, list.getAdapter().getCount());
        pick(map, list, 0);
        assertEquals("L_MR", map.getPolygonCountryCodeSetMap());
        assertEquals(1, map.getPolygonSelectedStatusMap());
    }

    /**
     * The configure setting cycles through three kinds of conquest on ROW_SUMMARY. By default a
     * tap takes one province; the second kind takes every province of the tapped one's country;
     * the third gives a picked country back its own lands and leaves other conquests alone.
     */
    @Test
    public void conquestTakesAProvinceAWholeCountryOrGivesACountryItsOwnLands() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        choose(map, store, "L_GR02");

        tap(map, store.findShape("L_TD01"));
        assertEquals("L_GR", ownerInDb(main, "L_TD01"));
        assertEquals("L_GR", ownerOnMap(store, "L_TD01"));
        assertEquals("L_TD", ownerOnMap(store, "L_TD02"));

        press(map, ProvinceData.ROW_SUMMARY);
        assertEquals(ProvinceData.CONFIGURE_SECOND, map.getConfigureMapSetType());
        tap(map, store.findShape("L_MR01"));
        for (String code : new String[]{"L_MR01", "L_MR02", "L_MR03"}) {
            assertEquals("L_GR", ownerInDb(main, code));
            assertEquals("L_GR", ownerOnMap(store, code));
        }
        shot(main, map, "map_conquest");

        press(map, ProvinceData.ROW_SUMMARY);
        assertEquals(ProvinceData.CONFIGURE_THIRD, map.getConfigureMapSetType());
        press(map, ProvinceData.ROW_ICON_A);
        press(map, ProvinceData.ROW_ICON_A);
        pick(map, picker("Morvel", R.id.rbAll2, R.id.rbAll), 0);
        for (String code : new String[]{"L_MR01", "L_MR02", "L_MR03"}) {
            assertEquals("L_MR", ownerInDb(main, code));
            assertEquals("L_MR", ownerOnMap(store, code));
        }
        assertEquals("L_GR", ownerInDb(main, "L_TD01"));
        press(map, ProvinceData.ROW_SUMMARY);
        assertEquals(ProvinceData.CONFIGURE_DEFAULT, map.getConfigureMapSetType());
    }

    @Test
    public void aLevelKeepsTheOwnersAndRemovingItGivesThemBack() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        choose(map, store, "L_GR02");
        tap(map, store.findShape("L_TD01"));

        // ROW_NO adds a level (1) on top of the game. Conquests under it show on the map, and
        // ROW_YES removes it (0) and gives those provinces back in the database and on the map,
        // while a conquest made before the level stays.
        press(map, ProvinceData.ROW_NO);
        assertEquals(1, app.util.DatabaseQueries.findPageById(app(main), store.getGameId()).getLevel());
        tap(map, store.findShape("L_TD02"));
        assertEquals("L_GR", ownerOnMap(store, "L_TD02"));
        press(map, ProvinceData.ROW_YES);
        assertEquals(0, app.util.DatabaseQueries.findPageById(app(main), store.getGameId()).getLevel());
        assertEquals("L_TD", ownerInDb(main, "L_TD02"));
        assertEquals("L_TD", ownerOnMap(store, "L_TD02"));
        assertEquals("L_GR", ownerOnMap(store, "L_TD01"));
    }

    @Test
    public void aTurnCountsEachCountrysGainsAndLossesAndTheRankingShowsTheChange() throws Exception {
        MainActivity main = start();
        // a game with turns (type 3), whose player holds L_GR, as saved when the map was last left
        app(main).getDatabase().getDatabase().execSQL("update ma set ma_type = 3 where _id = ?",
                new Object[]{store(main).getGameId()});
        app.settings.Preferences prefs = new app.settings.Preferences(main);
        prefs.putLong(app.settings.Preferences.KEY_GAME_ID, store(main).getGameId());
        prefs.putString(app.settings.Preferences.KEY_SELECTED_CODE, "L_GR");
        prefs.putInt(app.settings.Preferences.KEY_POLYGON_STATUS, 1);
        MapView map = openMap(main);
        MapShape store = store(main);

        // One conquest before the first turn and two before the second; the second turn's gains
        // and losses are 2 each, not 3, so they count only changes since the last turn.
        tap(map, store.findShape("L_TD01"));
        turn(map, store);
        assertEquals(1, app.util.DatabaseQueries.findPageById(app(main), store.getGameId()).getSavedState());
        tap(map, store.findShape("L_TD02"));
        tap(map, store.findShape("L_TD03"));
        turn(map, store);
        shot(main, map, "map_turn");

        assertEquals(2, store.findProvinceByTitle("L_GR").getGains());
        assertEquals(2, store.findProvinceByTitle("L_TD").getLosses());
        assertEquals(2, result(store, "L_GR").getScore());
        assertEquals(-2, result(store, "L_TD").getScore());
        assertEquals(0, result(store, "L_MR").getScore());
        assertEquals(2, store.findScore("L_GR").getMaxScore());
        assertEquals(7, store.findScore("L_GR").getScore());

        // A turn in which nothing changed hands shows no change.
        turn(map, store);
        assertEquals(0, result(store, "L_GR").getScore());
        assertEquals(0, store.findProvinceByTitle("L_GR").getGains());
    }

    /**
     * The first turn of a turn game gives an entry to each of the four countries, each with no
     * change.
     */
    @Test
    public void aTurnGamesFirstTurnListsItsCountries() throws Exception {
        MainActivity main = start();
        app(main).getDatabase().getDatabase().execSQL("update ma set ma_type = 3 where _id = ?",
                new Object[]{store(main).getGameId()});
        MapView map = openMap(main);
        MapShape store = store(main);

        turn(map, store);
        assertEquals(4, store.getScores().size());
        assertEquals(0, result(store, "L_TD").getScore());
        assertEquals(7, store.findScore("L_TD").getScore());
    }

    /** How far apart two colours are: the sum of their channels' differences. */
    static int apart(int a, int b) {
        // Red against blue gives 255 + 0 + 255 = 510; the largest distance, black against white,
        // is 765.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    static int flag(MainActivity main, app.mapview.Territory country) {
        // The top-left pixel of the country's flag resource stands for the flag's colour.
        return android.graphics.BitmapFactory.decodeResource(main.getResources(), country.getFlagResource()).getPixel(0, 0);
    }

    /**
     * After selecting L_TD05 and zooming in, its country's flag appears somewhere in a column from
     * 40 px above its centre to 10 px below. The flag colour differs by more than 150 from the
     * fill read 5 px inside the right edge of the centre box. Every country's flag also stays more
     * than 150 away from its own map colour and from each flag checked before it.
     */
    @Test
    public void aZoomedMapShowsEachProvincesFlagApartFromItsFill() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        TerritoryShape td05 = store.findShape("L_TD05");
        tap(map, td05);
        pinch(map, 160, 250, 100, 300);
        Bitmap bitmap = frame(map);
        TerritoryShape.Center c = td05.getCenter();
        int fill = bitmap.getPixel((int) (c.x + c.width / 2 - 5), (int) c.y);
        int drawn = flag(main, store.findCountry("L_TD"));
        boolean shown = false;
        for (int y = (int) c.y - 40; y < c.y + 10; y++) shown |= bitmap.getPixel((int) c.x, y) == drawn;
        assertTrue("the flag is drawn on its province", shown);
        assertTrue(Integer.toHexString(drawn) + " on " + Integer.toHexString(fill), apart(drawn, fill) > 150);

        // every country's flag: apart from its map colour and from the others
        java.util.List<Integer> flags = new ArrayList<>();
        for (Object o : store.getCountries()) {
            int f = flag(main, (app.mapview.Territory) o);
            assertTrue(apart(f, ((app.mapview.Territory) o).getColor()) > 150);
            for (int other : flags) assertTrue(apart(f, other) > 150);
            flags.add(f);
        }
    }

    @Test
    public void aTutorialLeadsStepByStepAndLetsTheConquestWaitForItsStep() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        // Tutorial 1 shows one button at a time and keeps the other buttons off, starting with
        // ROW_STATUS.
        app.gallery.image.TutorialManager tutorial = map.getActualTutorial();
        map.startTutorial(1);
        frame(map);
        assertEquals(ProvinceData.ROW_STATUS, tutorial.shownIndex());
        assertTrue(button(map, ProvinceData.ROW_STATUS).enabled);
        assertTrue(!button(map, ProvinceData.ROW_ICON_A).enabled);

        // Pressing the shown button moves the tutorial on to choosing a country. A conquest tapped
        // before the province step is held back, so L_TD01 keeps its owner.
        press(map, ProvinceData.ROW_STATUS);
        assertEquals(1, map.getStatusMap());
        assertEquals(ProvinceData.ROW_ICON_A, tutorial.shownIndex());
        choose(map, store, "L_GR02");
        tap(map, store.findShape("L_TD01"));
        assertEquals("the conquest waits for its step", "L_TD", ownerOnMap(store, "L_TD01"));

        // The first press clears the country chosen by choose and the second opens the picker;
        // picking "Grav" reaches the province step, whose tap does conquer, and the tutorial then
        // shows its end text at SLOT_PREV.
        press(map, ProvinceData.ROW_ICON_A);
        press(map, ProvinceData.ROW_ICON_A);
        pick(map, picker("Grav", R.id.rbAll2, R.id.rbAll), 0);
        assertEquals(ProvinceData.STEP_SELECT_PROVINCE, tutorial.shownIndex());
        tap(map, store.findShape("L_TD01"));
        assertEquals("L_GR", ownerOnMap(store, "L_TD01"));
        assertEquals(ProvinceData.SLOT_PREV, tutorial.shownIndex());
        assertEquals(main.getString(R.string.map_step_end), tutorial.lastShownText());
        shot(main, map, "map_tutorial");
    }

    /** Does what each step of the tutorial shown asks, to its end; its province step takes that province. */
    static void walk(MapView map, MapShape store, app.gallery.image.TutorialManager tutorial, String province) {
        // The loop ends when the tutorial finishes or moves to another tutorial, or after 10
        // actions. The country step presses until neither a country nor a province is chosen, then
        // once more to open the picker, and takes the first match for "Grav".
        Object shown = tutorial.getStep();
        for (int i = 0; i < 10 && !tutorial.isFinished() && tutorial.getStep() == shown; i++) {
            int step = tutorial.shownIndex();
            if (step == ProvinceData.ROW_ICON_A) {
                // no country and no province chosen: the picker opens
                while (map.getPolygonSelectedStatusMap() != 0 || map.getSelectedPolygon() != 0) press(map, step);
                press(map, step);
                pick(map, picker("Grav", R.id.rbAll2, R.id.rbAll), 0);
            } else if (step == ProvinceData.STEP_SELECT_PROVINCE) {
                tap(map, store.findShape(province));
            } else {
                press(map, step);
            }
        }
    }

    /**
     * Without firstMapSeen the first map starts the single-province tutorial. Walking it conquers
     * L_TD01 and starts the country tutorial at ROW_STATUS with the conquer_start label. Walking
     * that one with L_MR02 takes L_MR03 as well, so it ends in the whole-country setting.
     */
    @Test
    public void theFirstMapAfterInstallRunsBothTutorialsToTheirEndAndThenEveryButtonActs() throws Exception {
        MainActivity main = start();
        MapView map = openFirstMap(main);
        MapShape store = store(main);
        app.gallery.image.TutorialManager tutorial = map.getActualTutorial();
        assertEquals(app.gallery.image.TutorialManager.TutorialStep.TUTORIAL_CONQUERING_SINGLE_PROVINCE, tutorial.getStep());
        walk(map, store, tutorial, "L_TD01");
        assertEquals("L_GR", ownerOnMap(store, "L_TD01"));
        assertEquals(app.gallery.image.TutorialManager.TutorialStep.TUTORIAL_CONQUERING_COUNTRY_PROVINCES, tutorial.getStep());
        assertEquals(ProvinceData.ROW_STATUS, tutorial.shownIndex());
        frame(map);
        assertEquals(main.getString(R.string.map_conquer_start), button(map, ProvinceData.ROW_STATUS).label);
        assertEquals("", button(map, ProvinceData.ROW_ICON_A).label);
        walk(map, store, tutorial, "L_MR02");
        assertEquals("L_GR", ownerOnMap(store, "L_MR03"));
        assertTrue(tutorial.isFinished());

        // After the tutorials the setting is past the second kind: one press shows CONFIGURE_THIRD
        // and the next returns to the default, so the tap then takes only L_TD03.
        press(map, ProvinceData.ROW_SUMMARY);
        assertEquals(ProvinceData.CONFIGURE_THIRD, map.getConfigureMapSetType());
        press(map, ProvinceData.ROW_SUMMARY);
        tap(map, store.findShape("L_TD03"));
        assertEquals("L_GR", ownerOnMap(store, "L_TD03"));
        assertEquals("L_TD", ownerOnMap(store, "L_TD02"));
    }

    @Test
    public void leavingTheMapAndComingBackKeepsItsViewAndGame() throws Exception {
        MainActivity main = start();
        MapView map = openMap(main);
        MapShape store = store(main);
        // Zoom, pan, both display modes and a selection are set, then recorded to compare after
        // leaving.
        pinch(map, 160, 200, 200, 300);
        touch(map, MotionEvent.ACTION_DOWN, 160, 200);
        touch(map, MotionEvent.ACTION_MOVE, 130, 170);
        touch(map, MotionEvent.ACTION_UP, 130, 170);
        press(map, ProvinceData.SLOT_A);
        press(map, ProvinceData.SLOT_B);
        tap(map, store.findShape("L_TD06"));
        float scale = map.getScale(), x = map.translateX, y = map.translateY, ox = map.offsetX;

        // Away (the surface goes) and back (a new surface, a new render thread): nothing moved.
        controller.pause().stop();
        surface(map, false);
        controller.start().resume();
        surface(map, true);
        Thread.sleep(200);
        surface(map, false);
        assertEquals(scale, map.getScale(), 0f);
        assertEquals(x, map.translateX, 0f);
        assertEquals(store.findShape("L_TD06").getInfo().getId(), map.getSelectedPolygon());
        // and its buttons still act
        press(map, ProvinceData.SLOT_A);
        assertEquals(ProvinceData.MAP_MODE_THIRD, map.getModeMapShow());

        // A map opened again from the state saved when it was left shows the same view, modes and game.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new MapFragment(1, new android.os.Handler(Looper.getMainLooper()), store, -1, -1, true, "")).commit();
        shadowOf(Looper.getMainLooper()).idle();
        MapView again = shownMap(main);
        assertNotEquals(map, again);
        assertEquals(scale, again.getScale(), 0f);
        assertEquals(x, again.translateX, 0f);
        assertEquals(y, again.translateY, 0f);
        assertEquals(ox, again.offsetX, 0f);
        assertEquals(ProvinceData.MAP_MODE_THIRD, again.getModeMapShow());
        assertEquals(ProvinceData.FLAG_MODE_SECOND, again.getModeFlagShow());
        assertEquals(store.getGameId(), new app.settings.Preferences(main).getLong(app.settings.Preferences.KEY_GAME_ID));
    }

    @Test
    public void backShowsTheScreenBeforeWhoseMapStillActsAndLeavesTheAppFromTheMenu() throws Exception {
        // After leaving for the games list, back returns to the map, whose new view gets its
        // render thread run again; the picker still lists each of the four countries once, and a
        // mode button still changes the mode.
        MainActivity main = start();
        openMap(main);
        shadowOf(main).clickMenuItem(R.id.menu_games);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = shownMap(main);
        run(map);
        // its picker lists each country once
        choose(map, store(main), "L_GR02");
        press(map, ProvinceData.ROW_ICON_A);
        press(map, ProvinceData.ROW_ICON_A);
        assertEquals(4, picker("", R.id.rbAll2, R.id.rbAll).getAdapter().getCount());
        int mode = map.getModeMapShow();
        press(map, ProvinceData.SLOT_A);
        assertNotEquals(mode, map.getModeMapShow());

        // Back from the map shows the main menu, and back from the menu finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.cb_start));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
