/*
 * Drives MainActivity's options menu under Robolectric to open Settings, About and Debug, then
 * checks what each screen shows, stores and starts. The helpers share the main field: openMain or
 * an ActivityController sets it, and open passes a RoboMenu through onCreateOptionsMenu and
 * onOptionsItemSelected. shown idles the main looper before it reads the fragment in
 * R.id.container, so fragment changes posted by a click have run. click and text always act on the
 * fragment shown at that moment. Started intents are read back from the activity's shadow one at a
 * time.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import app.gallery.image.EventLog;
import app.settings.Preferences;
import app.util.DateUtils;

/** Settings, About and Debug, opened from the main screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Current host activity. Every helper reads it, so openMain or the test must set it first.
     */
    private MainActivity main;

    private void openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F open(int menuItem) {
        // onCreateOptionsMenu fills this menu, so findItem can return the item to select.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The activity must report the item as handled.
        assertTrue(main.onOptionsItemSelected(menu.findItem(menuItem)));
        // Unchecked cast: if the caller expects the wrong fragment type, the assignment at the
        // call site throws ClassCastException.
        return (F) shown();
    }

    private Fragment shown() {
        // Idling runs pending main-thread work, including fragment commits posted by a click,
        // before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(int id) {
        // The view is looked up in the fragment shown now, so after a screen change the click goes
        // to the new screen.
        shown().getView().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowAndStoreTheValuesStartTheLinksAndOpenAbout() {
        openMain();
        SettingsFragment f = open(R.id.menu_settings);

        ListPreference names = f.findPreference(Preferences.KEY_B);
        // With no stored value the summary is the default entry's text. setValue("150") changes it
        // to the percent text and writes the value through to the preferences.
        assertEquals("From the map size", names.getSummary());
        names.setValue("150");
        assertEquals("150 percent", names.getSummary());
        assertEquals("150", new Preferences(main).getString(Preferences.KEY_B, "0"));
        CheckBoxPreference check = f.findPreference(Preferences.KEY_CHECK);
        check.performClick();
        // The checkbox writes to the default shared preferences file, named from the package name
        // plus "_preferences".
        assertTrue(main.getSharedPreferences(main.getPackageName() + "_preferences", 0)
                .getBoolean(Preferences.KEY_CHECK, false));

        // Each row gives a preference key, the intent action it should start and the data URI it
        // should carry.
        String[][] links = {
                {"pref_o_ps_www", Intent.ACTION_VIEW, "https://example.com/caltazo"},
                {"pref_o_ps_email", Intent.ACTION_SENDTO, "mailto:caltazo@example.com"},
                {"pref_o_ps_rate", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo"},
                {"pref_o_ps_more", Intent.ACTION_VIEW, "https://example.com/caltazo/apps"},
                {"pref_o_ps_privacy_policy", Intent.ACTION_VIEW, "https://example.com/caltazo/privacy"}};
        for (String[] link : links) {
            f.findPreference(link[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is matched with
            // its own intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The key is the failure message, so a failing row is named.
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], intent.getDataString());
        }

        f.findPreference("pref_o_ps_description").performClick();
        // The description row replaces Settings with the About screen.
        assertTrue(shown() instanceof AboutFragment);
    }

    @Test
    public void changingTheMainOptionReloadsTheSettings() {
        openMain();
        SettingsFragment first = open(R.id.menu_settings);
        ((ListPreference) first.findPreference(Preferences.KEY_PRIMARY)).setValue("2");
        Fragment reloaded = shown();
        assertTrue(reloaded instanceof SettingsFragment);
        assertNotSame(first, reloaded);
        assertEquals("Second", ((SettingsFragment) reloaded).findPreference(Preferences.KEY_PRIMARY).getSummary());
    }

    @Test
    public void aboutShowsNameVersionThanksAndHistoryAndItsButtonsStartIntents() {
        openMain();
        open(R.id.menu_about);
        String about = text(R.id.textView_about_box_content);
        // The about text is checked piece by piece: the name first, then version, thanks,
        // description and change history.
        assertTrue(about, about.startsWith("Caltazo"));
        assertTrue(about, about.contains("Version code (name): 1 (1.0)"));
        assertTrue(about, about.contains("Thanks to everyone"));
        assertTrue(about, about.contains("A map game"));
        assertTrue(about, about.contains("*  v1.0 (first release)"));
        assertTrue(about, about.contains("- The map, its countries and provinces"));

        // Buttons and the intents they should start are matched by index.
        int[] buttons = {R.id.buttonFacebook, R.id.buttonShare, R.id.buttonRate, R.id.buttonhelp, R.id.buttonAbout};
        String[] started = {
                "https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo",
                Intent.ACTION_CHOOSER,
                "https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo",
                "https://example.com/caltazo/help",
                "https://example.com/caltazo/wiki"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // For the share button, index 1, the action (a chooser) is compared; for every other
            // button the data URI is compared.
            assertEquals(started[i], i == 1 ? intent.getAction() : intent.getDataString());
        }
    }

    @Test
    public void debugShowsTheStartsLogFiltersItByLevelRefreshesAndClears() {
        openMain();
        open(R.id.menu_debug);
        // The log already holds a line from start-up before anything is added.
        assertTrue(text(R.id.fragmentDebugStateText).contains("$OAD onInitializationComplete="));

        EventLog log = ((TMApplication) main.getApplication()).getEventLog();
        // A line at level 2; button 3 refreshes the text from the log.
        log.addMessage("map line", 2);
        click(R.id.fragmentDebugButton3);
        assertTrue(text(R.id.fragmentDebugStateText).contains("map line"));

        // Button 4 steps the level filter. The first press shows Level1, which keeps the start-up
        // line and hides the level 2 line; the second press shows the level 2 line and hides the
        // start-up line.
        click(R.id.fragmentDebugButton4);
        assertEquals("Level1", text(R.id.fragmentDebugConfidenceText1));
        assertTrue(text(R.id.fragmentDebugStateText).contains("$OAD"));
        assertFalse(text(R.id.fragmentDebugStateText).contains("map line"));
        click(R.id.fragmentDebugButton4);
        assertTrue(text(R.id.fragmentDebugStateText).contains("map line"));
        assertFalse(text(R.id.fragmentDebugStateText).contains("$OAD"));

        // Button 2 clears the log and leaves the text empty.
        click(R.id.fragmentDebugButton2);
        assertEquals("", text(R.id.fragmentDebugStateText));
    }

    @Test
    public void theHostRecreatedOverAScreenShowsTheMenu() {
        org.robolectric.android.controller.ActivityController<MainActivity> host =
                Robolectric.buildActivity(MainActivity.class).setup();
        main = host.get();
        open(R.id.menu_debug);
        // recreate rebuilds the activity, and main must be reassigned because shown reads it. The
        // menu, not Debug, comes back.
        main = host.recreate().get();
        assertTrue(shown() instanceof MenuFragment);
    }

    @Test
    public void debugShowsWhenTheLogBeganAndTheNewestLinesTime() throws Exception {
        openMain();
        open(R.id.menu_debug);
        String today = DateUtils.formatDate(DateUtils.currentTimeMillis(), "yyyy-MM-dd");
        // The time text starts with "Start=" and today's date in yyyy-MM-dd form.
        assertTrue(text(R.id.fragmentDebugTimeText), text(R.id.fragmentDebugTimeText).startsWith("Start=" + today));

        // Waiting just over a second makes the new line's HH:mm:ss differ from the earlier times,
        // so the refreshed text must change.
        Thread.sleep(1100);
        ((TMApplication) main.getApplication()).getEventLog().addMessage("map line", 2);
        String now = DateUtils.formatDate(DateUtils.currentTimeMillis(), "HH:mm:ss");
        String before = text(R.id.fragmentDebugTimeText);
        click(R.id.fragmentDebugButton3);
        // After the refresh the text ends with " last=" and the newest line's time.
        assertTrue(text(R.id.fragmentDebugTimeText).endsWith(" last=" + now));
        assertNotEquals(before, text(R.id.fragmentDebugTimeText));
    }
}
