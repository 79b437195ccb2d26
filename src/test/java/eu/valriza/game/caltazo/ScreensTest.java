package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.gallery.image.EventLog;
import app.settings.Preferences;

/** Settings, About and Debug, each shown in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final List<Integer> sent = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
    private FragmentActivity activity;

    private <F extends Fragment> F show(F fragment) {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsShowAndStoreTheChosenValues() {
        SettingsFragment f = show(new SettingsFragment(handler));
        ListPreference names = f.findPreference(Preferences.KEY_B);
        assertEquals("From the map size", names.getSummary());

        names.setValue("150");
        assertEquals("150 percent", names.getSummary());
        assertEquals("150", new Preferences(activity).getString(Preferences.KEY_B, "0"));

        CheckBoxPreference check = f.findPreference(Preferences.KEY_CHECK);
        check.performClick();
        assertTrue(activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getBoolean(Preferences.KEY_CHECK, false));
    }

    @Test
    public void settingsAskTheHostOnceToReloadAndToShowAbout() {
        SettingsFragment f = show(new SettingsFragment(handler));
        ListPreference primary = f.findPreference(Preferences.KEY_PRIMARY);
        primary.setValue("2");
        primary.setValue("1");
        f.findPreference("pref_o_ps_description").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(100, 101), sent);
    }

    @Test
    public void eachSettingsLinkStartsItsIntent() {
        SettingsFragment f = show(new SettingsFragment(handler));
        String[][] links = {
                {"pref_o_ps_www", Intent.ACTION_VIEW, "https://example.com/caltazo"},
                {"pref_o_ps_email", Intent.ACTION_SENDTO, "mailto:caltazo@example.com"},
                {"pref_o_ps_rate", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo"},
                {"pref_o_ps_more", Intent.ACTION_VIEW, "https://example.com/caltazo/apps"},
                {"pref_o_ps_privacy_policy", Intent.ACTION_VIEW, "https://example.com/caltazo/privacy"}};
        for (String[] link : links) {
            f.findPreference(link[0]).performClick();
            Intent intent = nextStarted();
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], intent.getDataString());
        }
    }

    @Test
    public void aboutShowsNameVersionThanksAndHistoryAndItsButtonsStartIntents() {
        AboutFragment f = show(new AboutFragment());
        String text = ((TextView) f.getView().findViewById(R.id.textView_about_box_content)).getText().toString();
        assertTrue(text, text.startsWith("Caltazo"));
        assertTrue(text, text.contains("Version code (name): 1 (1.0)"));
        assertTrue(text, text.contains("Thanks to everyone"));
        assertTrue(text, text.contains("A map game"));
        assertTrue(text, text.contains("*  v1.0 (first release)"));
        assertTrue(text, text.contains("- The map, its countries and provinces"));

        int[] buttons = {R.id.buttonFacebook, R.id.buttonShare, R.id.buttonRate, R.id.buttonhelp, R.id.buttonAbout};
        String[] started = {
                "https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo",
                Intent.ACTION_CHOOSER,
                "https://play.google.com/store/apps/details?id=eu.valriza.game.caltazo",
                "https://example.com/caltazo/help",
                "https://example.com/caltazo/wiki"};
        for (int i = 0; i < buttons.length; i++) {
            f.getView().findViewById(buttons[i]).performClick();
            Intent intent = nextStarted();
            assertEquals(started[i], i == 1 ? intent.getAction() : intent.getDataString());
        }
    }

    @Test
    public void debugShowsTheLogFiltersItByLevelAndClearsIt() {
        EventLog log = ((TMApplication) RuntimeEnvironment.getApplication()).getEventLog();
        log.addMessage("ad line", 1);
        log.addMessage("map line", 2);
        DebugFragment f = show(new DebugFragment(handler));
        TextView state = f.getView().findViewById(R.id.fragmentDebugStateText);
        assertTrue(state.getText().toString().contains("ad line"));
        assertTrue(state.getText().toString().contains("map line"));

        f.getView().findViewById(R.id.fragmentDebugButton4).performClick();
        assertTrue(state.getText().toString().contains("ad line"));
        assertFalse(state.getText().toString().contains("map line"));

        log.addMessage("new ad line", 1);
        f.getView().findViewById(R.id.fragmentDebugButton3).performClick();
        assertTrue(state.getText().toString().contains("new ad line"));

        f.getView().findViewById(R.id.fragmentDebugButton2).performClick();
        assertEquals("", state.getText().toString());
    }
}
