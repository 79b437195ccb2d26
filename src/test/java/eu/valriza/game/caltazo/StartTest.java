/*
 * Exercises the real launch path under Robolectric. SplashActivity loads in the background, and
 * the test idles the main looper until the splash starts MainActivity, then checks the database,
 * the map store and the first screen. waitForMain and startApp are public and static so other
 * tests can reuse the start. startAgain clears the application's loaded flag to act like a new
 * process over the existing database. The failure tests damage the database with SQL and triggers
 * after a good start, then expect the splash to stop with an error and open no screen.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.DatabaseQueries;

/**
 * The start as a user runs it: the launcher's splash screen, the database, the map load, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Idles the main looper while the background loading runs, until the splash opens a screen. */
    public static Intent waitForMain(SplashActivity splash) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds. Null means the splash never started
        // another activity, which the failure tests expect.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        return null;
    }

    /** Runs the real start to the main screen. */
    public static MainActivity startApp() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForMain(splash);
        assertNotNull("the main screen opens", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idles once more so work posted during MainActivity's setup has run before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static TMApplication app() {
        return (TMApplication) RuntimeEnvironment.getApplication();
    }

    /** A later launch is a new process: nothing is loaded yet, the database file is there. */
    private static SplashActivity startAgain() {
        // Clearing the loaded flag makes the splash load again instead of going straight on; the
        // database from the earlier start stays in place.
        app().setLoaded(false);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartBuildsTheDatabaseLoadsTheMapAndShowsTheMenu() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForMain(splash);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash's progress text ends at 100% once loading has finished.
        assertEquals("100%", ((TextView) splash.findViewById(R.id.percentage_text)).getText().toString());
        assertEquals(5, DatabaseQueries.listAllItems(app()).size());
        assertNotNull(DatabaseQueries.findByName(app(), "L_TD05"));
        assertNotNull(DatabaseQueries.findPageByCode(app(), 0));
        assertTrue(DatabaseQueries.isVersionCurrent(app()));
        // Fifteen towns in the loaded store, the same count as the map outlines.
        assertEquals(15, app().getMapLoader().getStore().getTowns().size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button start = main.findViewById(R.id.cb_start);
        // The start button shows the action_chart string.
        assertEquals(main.getString(R.string.action_chart), start.getText().toString());
    }

    @Test
    public void nextStartUpdatesAndLoadsTheSameGame() throws Exception {
        startApp();
        // Id of the game stored by the first start.
        long game = DatabaseQueries.findPageByCode(app(), 0).getId();

        Intent next = waitForMain(startAgain());

        assertNotNull(next);
        // The second start reuses that game as the latest one instead of creating a new game.
        assertEquals(game, DatabaseQueries.findLatestPage(app()).getId());
        assertEquals(5, DatabaseQueries.listAllItems(app()).size());
        assertEquals(15, app().getMapLoader().getStore().getTowns().size());
    }

    @Test
    public void aLoadThatFailsShowsTheErrorAndAnAlert() throws Exception {
        startApp();
        // The stored game is gone and the game table takes no new row, as on a full disk.
        app().getDatabase().getDatabase().execSQL("UPDATE ma SET ma_state = 1");
        app().getDatabase().getDatabase().execSQL(
                "CREATE TRIGGER full BEFORE INSERT ON ma BEGIN SELECT RAISE(ABORT, 'disk full'); END");

        SplashActivity splash = startAgain();
        // With no stored game and no way to insert one, loading fails and no screen opens within
        // the wait.
        assertNull(waitForMain(splash));

        TextView error = splash.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The load error is shown with an "onPostExecute=" prefix, and an alert titled with the
        // loading warning also appears.
        assertTrue(error.getText().toString().startsWith("onPostExecute="));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(splash.getString(R.string.txt_loading_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anUpdateThatFailsShowsTheError() throws Exception {
        startApp();
        // Older data, and the settings table takes no change, as on a full disk.
        app().getDatabase().getDatabase().execSQL("UPDATE se SET se_value = '11' WHERE se_key = 'VERSION_DATA_DB'");
        app().getDatabase().getDatabase().execSQL(
                "CREATE TRIGGER full BEFORE UPDATE ON se BEGIN SELECT RAISE(ABORT, 'disk full'); END");

        SplashActivity splash = startAgain();
        assertNull(waitForMain(splash));
        String error = ((TextView) splash.findViewById(R.id.errorMessage)).getText().toString();
        // An update failure is shown with an "UPDATE_AFTER_OPEN_OR_UPDATE=" prefix instead.
        assertTrue(error, error.startsWith("UPDATE_AFTER_OPEN_OR_UPDATE="));
    }

    @Test
    public void theSkipButtonShowsOnceLoadedAndOpensTheMainScreenOnce() throws Exception {
        // Only create runs here, so the skip button can be checked before start and resume begin
        // the loading.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        Button skip = splash.findViewById(R.id.skipButton);
        assertEquals(View.GONE, skip.getVisibility());

        controller.start().postCreate(null).resume().visible();
        // waitForMain takes the start intent itself, so any intent seen after the skip click would
        // be a second start.
        assertNotNull(waitForMain(splash));
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // Skip must not open the main screen a second time.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void theScreensStayUprightWhenTheDeviceTurns() throws Exception {
        MainActivity main = startApp();
        // Orientation comes from each activity's manifest entry through PackageManager.
        for (Class<?> screen : new Class<?>[]{SplashActivity.class, MainActivity.class}) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    main.getPackageManager().getActivityInfo(new ComponentName(main, screen), 0).screenOrientation);
        }
    }
}
