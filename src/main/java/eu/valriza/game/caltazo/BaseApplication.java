package eu.valriza.game.caltazo;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import ads.AdEvent;
import app.gallery.image.EventLog;
import caltazo.database.GameStore;
import caltazo.database.SqliteGameStore;

/**
 * The application's shared state: the event log, the game store and the map loader.
 */
public class BaseApplication extends Application {

    /**
     * Receives each step of the app-open ad.
     */
    public interface AdCallback {
        void onAdEvent(AdEvent event);
    }

    private final EventLog eventLog = new EventLog();
    private GameStore store;
    private MapLoader mapLoader;
    private boolean loaded = false;

    public EventLog getEventLog() {
        return eventLog;
    }

    /**
     * Opens the store, whose helper reports to the listener as the database is created, upgraded
     * and opened, then tells the listener that loading has started.
     */
    public void startLoading(Context context, Handler handler, MapLoader.LoadListener listener) {
        store = new SqliteGameStore(context, handler, listener);
        mapLoader = new MapLoader(context);
        listener.onStart();
    }

    public GameStore getDatabase() {
        return store;
    }

    public MapLoader getMapLoader() {
        return mapLoader;
    }

    /** Fills a new database from the resource arrays. */
    public void createData(SplashActivity.LoadCallbacks.ProgressCallback progressCallback) {
        store.seedDatabase(progressCallback);
    }

    /** Brings the stored data up to the current data version. */
    public void updateData(SplashActivity.LoadCallbacks.ProgressCallback progressCallback) {
        store.updateDatabase(progressCallback);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
