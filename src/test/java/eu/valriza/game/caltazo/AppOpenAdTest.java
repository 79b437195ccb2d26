package eu.valriza.game.caltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        boolean[] completed = {false};

        app.getSettings().attach(activity);
        app.getSettings().setListener(() -> completed[0] = true);
        app.getSettings().update(activity);
        app.showAppOpenAd(activity, events::add);

        assertTrue(completed[0]);
        assertEquals(Arrays.asList(AdEvent.NOT_AD_AVAILABLE, AdEvent.ON_AD_FAILED_TO_LOAD), events);
        assertTrue(app.getEventLog().dumpMessages(1).contains("onAdFailedToLoad="));
    }

    @Test
    public void withoutConsentNoAdIsRequested() {
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdEvent> events = new ArrayList<>();

        app.showAppOpenAd(activity, events::add);

        assertEquals(Arrays.asList(AdEvent.ON_AD_CAN_NOT_REQUEST_ADS), events);
    }
}
