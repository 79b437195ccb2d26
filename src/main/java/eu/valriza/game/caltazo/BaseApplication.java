package eu.valriza.game.caltazo;

import android.app.Application;

import ads.AdEvent;
import app.gallery.image.EventLog;

/**
 * The application's shared state: the event log.
 */
public class BaseApplication extends Application {

    /**
     * Receives each step of the app-open ad.
     */
    public interface AdCallback {
        void onAdEvent(AdEvent event);
    }

    private final EventLog eventLog = new EventLog();

    public EventLog getEventLog() {
        return eventLog;
    }
}
