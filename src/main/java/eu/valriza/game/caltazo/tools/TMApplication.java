/*
 * Keeps process-wide state: a GameStore built in onCreate, a database access object set by
 * openDatabase or reopenDatabase, and listener lists keyed by an activity's canonical class name.
 * Activities register with addListener, then call dispatchStart, dispatchStop and dispatchDestroy
 * from their own lifecycle to attach, notify and detach their listeners.
 */
package eu.valriza.game.caltazo.tools;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.valriza.game.caltazo.database.DatabaseAccess;
import eu.valriza.game.caltazo.database.SQLiteDatabaseAccess;
import eu.valriza.game.caltazo.game.GameStore;

public class TMApplication extends c.n.b_2
{
  private GameStore gameStore;
  private DatabaseAccess database;

  /**
   * Every instance of one activity class shares a list, and a listener added twice is dispatched
   * twice.
   */
  private final Map<String, List<ActivityListener<?, ?, ?>>> listeners = new HashMap<>();

  public void addListener(Activity appCompatActivity, ActivityListener<?, ?, ?> activityListener) {
    String name = appCompatActivity.getClass().getCanonicalName();
    List<ActivityListener<?, ?, ?>> activityListeners = listeners.get(name);
    if (activityListeners == null) {
      activityListeners = new ArrayList<>();
      listeners.put(name, activityListeners);
    }
    activityListeners.add(activityListener);
  }

  /**
   * Each listener in the class's list gets this activity and handler; classes with no list are
   * skipped.
   */
  public void dispatchStart(Activity appCompatActivity, Handler handler) {
    List<ActivityListener<?, ?, ?>> activityListeners = listeners.get(appCompatActivity.getClass().getCanonicalName());
    if (activityListeners != null) {
      for (ActivityListener<?, ?, ?> activityListener : activityListeners) {
        activityListener.attach(appCompatActivity, handler);
      }
    }
  }

  public void dispatchStop(Activity appCompatActivity) {
    List<ActivityListener<?, ?, ?>> activityListeners = listeners.get(appCompatActivity.getClass().getCanonicalName());
    if (activityListeners != null) {
      for (ActivityListener<?, ?, ?> activityListener : activityListeners) {
        activityListener.notifyActivity(appCompatActivity);
      }
    }
  }

  /**
   * Listeners are detached with nulls but stay registered; only removeListener drops them.
   */
  public void dispatchDestroy(Activity appCompatActivity) {
    List<ActivityListener<?, ?, ?>> activityListeners = listeners.get(appCompatActivity.getClass().getCanonicalName());
    if (activityListeners != null) {
      for (ActivityListener<?, ?, ?> activityListener : activityListeners) {
        activityListener.attach(null, null);
      }
    }
  }

  public DatabaseAccess getDatabase() {
    return database;
  }
  /**
   * Needs openDatabase or reopenDatabase to have run first, since database starts null.
   */
  public SQLiteDatabase getSqliteDatabase() {
    return database.getSQLiteDatabase();
  }

  public GameStore getGameStore() {
    return gameStore;
  }

  // Removes the listener from the first list holding it; stops after dropping the first list that became empty.
  public void removeListener(ActivityListener<?, ?, ?> activityListener) {
    for (Map.Entry<String, List<ActivityListener<?, ?, ?>>> stringListEntry : listeners.entrySet()) {
      final int size = stringListEntry.getValue().size();
      // The break right after remove keeps the index from passing the shortened list.
      for (int i = 0; i < size; ++i) {
        if (stringListEntry.getValue().get(i) == activityListener) {
          stringListEntry.getValue().remove(i);
          break;
        }
      }
      // A list that still has entries lets the loop go on to the next key, so the listener is
      // dropped from each such list. Returning right after the map removal avoids iterating an
      // entry set that was just changed.
      if (stringListEntry.getValue().size() == 0) {
        listeners.remove(stringListEntry.getKey());
        return;
      }
    }
  }

  /**
   * The new instance replaces the reference, so later getDatabase calls return it.
   */
  public void reopenDatabase(Context context, Handler handler) {
    database = null;
    database = new SQLiteDatabaseAccess(context, handler);
  }
  public void openDatabase(Context context, Handler handler) {
    database = new SQLiteDatabaseAccess(context, handler);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // getGameStore returns null until this runs.
    gameStore = new GameStore();
  }

}
