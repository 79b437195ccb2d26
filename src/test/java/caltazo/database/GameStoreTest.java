/*
 * Starts the app under Robolectric and checks what the seed and the data update leave in the
 * database. assertGameRows checks a game's rows: one per country, and one per province owned by
 * its own country's row, both now and as its origin. Other tests roll the stored data version, the
 * schema version or both back, restart through SplashActivity and check that the data is current
 * again. The last test checks the size at which a stored flag PNG is decoded.
 */
package caltazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.DatabaseQueries;
import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.SplashActivity;
import eu.valriza.game.caltazo.StartTest;
import eu.valriza.game.caltazo.TMApplication;

/**
 * What the start writes into the database and the lookups it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStoreTest {

    private static TMApplication app() {
        return (TMApplication) RuntimeEnvironment.getApplication();
    }

    /** Each province of the game has one row, held by the game's row of its own country. */
    private static void assertGameRows(long game) {
        // The seed has 5 countries, so a game has 5 country rows; the 15 province rows below are
        // the provinces of those countries.
        List<CountryRecord> markers = DatabaseQueries.listMarkersByParent(app(), game);
        assertEquals(5, markers.size());
        Map<Long, Long> markerOfCountry = new HashMap<>();
        for (CountryRecord marker : markers) {
            // Maps each country id to its row in this game, so a province's expected owner can be
            // looked up through its country.
            markerOfCountry.put(marker.getCountryId(), marker.getId());
        }
        List<Answer> provinces = DatabaseQueries.listByParent(app(), game);
        assertEquals(15, provinces.size());
        for (Answer answer : provinces) {
            Province province = DatabaseQueries.findById(app(), answer.getProvinceId());
            long owner = markerOfCountry.get(province.getCountryId());
            assertEquals(owner, answer.getMarkerId());
            // The origin owner must equal the present owner, because no province has changed hands
            // yet.
            assertEquals(owner, answer.getOriginMarkerId());
        }
    }

    @Test
    public void theSeedWritesCountriesProvincesAndTheFirstGameWithItsRows() throws Exception {
        // Game code 0 is the first game: type 1, position 1, named from a string resource, with
        // data version "14".
        StartTest.startApp();

        assertEquals(5, DatabaseQueries.listAllItems(app()).size());
        GameRecord game = DatabaseQueries.findPageByCode(app(), 0);
        assertEquals(1, game.getType());
        assertEquals(1, game.getPosition());
        assertEquals(app().getString(R.string.txt_iterator_map), game.getName());
        assertGameRows(game.getId());
        assertEquals("14", DatabaseQueries.findSettingByKey(app(), "VERSION_DATA_DB").getValue());
    }

    @Test
    public void theStartLookupsFindCreateAndMiss() throws Exception {
        StartTest.startApp();
        GameRecord first = DatabaseQueries.findPageByCode(app(), 0);

        // Looking up index 0 under the first game finds that game itself, and a parent id 100
        // higher finds nothing.
        assertEquals(first.getId(), DatabaseQueries.findPageByParentAndIndex(app(), first.getId(), 0).getId());
        assertNull(DatabaseQueries.findPageByParentAndIndex(app(), first.getId() + 100, 0));
        Province province = DatabaseQueries.findByName(app(), "L_GR04");
        assertEquals(DatabaseQueries.findCategoryByCode(app(), "L_GR").getId(), province.getCountryId());
        // An unknown province code gives null instead of throwing.
        assertNull(DatabaseQueries.findByName(app(), "L_XX01"));

        // A new game takes the next position, 2, becomes the latest game and gets a full set of
        // rows.
        long second = DatabaseQueries.createPage(app(), "Second");
        assertEquals(2, DatabaseQueries.findPageById(app(), second).getPosition());
        assertEquals(second, DatabaseQueries.findLatestPage(app()).getId());
        assertGameRows(second);
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndItsDataMigratedToVersion14() throws Exception {
        StartTest.startApp();
        SQLiteDatabase db = app().getDatabase().getDatabase();
        // The data version is set back to 11 and the schema to 13. With the loaded flag cleared,
        // building SplashActivity runs the start again and must reach the main screen at schema
        // 14.
        db.execSQL("UPDATE se SET se_value = '11' WHERE se_key = 'VERSION_DATA_DB'");
        db.setVersion(13);

        app().setLoaded(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(StartTest.waitForMain(splash));

        assertEquals(14, app().getDatabase().getDatabase().getVersion());
        assertTrue(DatabaseQueries.isVersionCurrent(app()));
        assertGameRows(DatabaseQueries.findPageByCode(app(), 0).getId());
    }

    /** Starts again on data version 11, a stored province's continent changed; the schema too if asked. */
    private static Province startOnAnOldContinent(boolean schema) throws Exception {
        StartTest.startApp();
        SQLiteDatabase db = app().getDatabase().getDatabase();
        db.execSQL("UPDATE pr SET pr_continent = 5 WHERE pr_code = 'L_TD02'");
        db.execSQL("UPDATE se SET se_value = '11' WHERE se_key = 'VERSION_DATA_DB'");
        if (schema) db.setVersion(13);
        app().setLoaded(false);
        assertNotNull(StartTest.waitForMain(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        assertTrue(DatabaseQueries.isVersionCurrent(app()));
        return DatabaseQueries.findByName(app(), "L_TD02");
    }

    @Test
    public void theUpgradeGivesAStoredProvinceTheContinentOfTheData() throws Exception {
        // After either path the province has continent 0 again, the value from the data.
        assertEquals(0, startOnAnOldContinent(true).getContinent());
    }

    @Test
    public void theUpdateGivesAStoredProvinceTheContinentOfTheData() throws Exception {
        assertEquals(0, startOnAnOldContinent(false).getContinent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStoredFlagIsDecodedNoLargerThanNeeded() throws Exception {
        StartTest.startApp();
        // A 400×250 red PNG is stored as L_TD's flag file.
        Bitmap image = Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        app().getDatabase().getDatabase().execSQL("UPDATE co SET co_flag_file = ? WHERE co_code = 'L_TD'",
                new Object[]{png.toByteArray()});

        long id = DatabaseQueries.findCategoryByCode(app(), "L_TD").getId();
        Bitmap flag = DatabaseQueries.renderBitmap(app(), id, 100, 60, false);
        // A request for 100×60 comes back at 200×125, half the stored size, and is not scaled to
        // the size asked for.
        assertEquals(200, flag.getWidth());
        assertEquals(125, flag.getHeight());
    }
}
