/*
 * Robolectric tests of the app-open ad path, each run against the application object that
 * `RuntimeEnvironment` supplies. The first test attaches the settings to an activity, sets a
 * completion listener and calls `update` before `showAppOpenAd`. The second skips that step and
 * asks for an ad at once. The third starts the real splash and main screens, sends the main screen
 * to the background and brings it back, then reads the event log for the failed ad load that the
 * return causes.
 */
package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.AdEvent;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    @Test
    public void afterConsentTheStartAsksForAnAdAndHearsThatNoneLoaded() {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdEvent> events = new ArrayList<>();
        // A one-element array lets the lambda below set the flag, since a local captured by a
        // lambda must be effectively final.
        boolean[] completed = {false};

        app.getSettings().attach(activity);
        app.getSettings().setListener(() -> completed[0] = true);
        // The listener is set before `update`, so the completion is caught; the first assertion
        // expects it to have run by the time the ad is asked for.
        app.getSettings().update(activity);
        app.showAppOpenAd(activity, events::add);

        assertTrue(completed[0]);
        // Comparing whole lists checks both the count and the order: first that no ad was
        // available, then that the load failed.
        assertEquals(Arrays.asList(AdEvent.NOT_AD_AVAILABLE, AdEvent.ON_AD_FAILED_TO_LOAD), events);
        // Besides the listener's events, the failure must also reach the application's event log
        // as text.
        assertTrue(app.getEventLog().dumpMessages(1).contains("onAdFailedToLoad="));
    }

    @Test
    public void withoutConsentNoAdIsRequested() {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdEvent> events = new ArrayList<>();

        app.showAppOpenAd(activity, events::add);

        // Without the consent steps of the first test, the only event reported is that ads cannot
        // be requested at all.
        assertEquals(Arrays.asList(AdEvent.ON_AD_CAN_NOT_REQUEST_ADS), events);
    }

    @Test
    public void comingBackToTheAppAsksForAnAdAgain() throws Exception {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers as the process starts; Robolectric leaves it to the test.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // The main screen is built with whatever `StartTest.waitForMain` returns for the splash,
        // so it starts the way the splash would start it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                StartTest.waitForMain(splash.get()));
        main.setup();
        // The splash is torn down and the log cleared, so any message read later comes from
        // leaving and returning, not from the start.
        splash.pause().stop().destroy();
        app.getEventLog().clearMessages();

        main.pause().stop();
        // Advancing the main looper's clock by one second lets work posted with a delay while the
        // app is in the background run before the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // `restart` and `resume` bring the app back to the foreground; the `idle` after them runs
        // the work that the return posts.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The log is read here, before the cleanup below, so that leaving again cannot change what
        // is asserted.
        String log = app.getEventLog().dumpMessages(1);
        // Left again: the process owner outlives the test, and the next app must not start in the foreground.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(log.contains("onAdFailedToLoad="));
    }
}
