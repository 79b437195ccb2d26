/*
 * Shows the loading screen, requests an app-open ad and drives the first data load before handing
 * over to MainActivity. onCreate wires the views, registers the screen with the application's
 * AdSettings and asks for the ad. onComplete, the AdSettings callback, starts loading with a
 * listener whose callbacks move advanceState through create (only after an update was reported),
 * update and load. Each of these steps runs as a LoadCallbacks background task. Leaving for
 * MainActivity needs load completion plus either an ad event or a reported update; the skip
 * button, shown on completion, lets the user leave anyway.
 */
package eu.valriza.game.caltazo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ads.AdEvent;
import caltazo.database.GameRecord;
import app.settings.Preferences;
import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.DateUtils;

public class SplashActivity extends androidx.appcompat.app.AppCompatActivity implements AdSettings.Listener {

    private TMApplication app;
    private BaseApplication.AdCallback adListener;

    private MapLoader.LoadListener loadListener;
    private boolean adLoaded = false;
    private boolean updated = false;
    private boolean resetDone = false;
    private boolean ready = false;
    private boolean started = false;
    private boolean finished = false;
    private boolean cancelled = false;
    /**
     * Step counter for advanceState: 0 before create, 1 before update, 2 before load, and 3 once
     * the load has started.
     */
    private int state = 0;
    /**
     * Set by openMain so that MainActivity starts only once; onResume clears it to allow another
     * start after loading has finished.
     */
    private boolean launched = false;
    private boolean loadStarted = false; // prevents starting the load procedure more than once

    private Button skipButton = null;
    private TextView errorView = null;
    private LoadCallbacks loadCallbacks = null;

    /**
     * Each call runs one step and returns; the next call comes from a load-listener callback. When
     * no update was reported, state 0 falls straight through: 0 becomes 1, the recursive call sees
     * 1, sets 2 and starts the update, so create is skipped. State 3 has no case, so later calls
     * do nothing.
     */
    private void advanceState() {
        switch (state) {
            case 0:
                state = 1;
                if (updated) {
                    startCreate();
                } else {
                    advanceState();
                }
                break;
            case 1:
                state = 2;
                startUpdate();
                break;
            case 2:
                state = 3;
                startLoad();
                break;
        }
    }

    public void startCreate() {
        try {
            // The create task gets no listener, but a failure is still reported because
            // onPostExecute uses the screen's loadListener field.
            new LoadCallbacks(getApplicationContext(), null, LoadAction.A_CREATE).execute();
        } catch (Exception e) {
        }
    }

    public void startLoad() {
        try {
            // Only the load task uses its listener, which doInBackground sets on the map loader.
            new LoadCallbacks(getApplicationContext(), loadListener, LoadAction.C_LOAD).execute();
        } catch (Exception ignored) {
        }
    }

    public void startUpdate() {
        try {
            new LoadCallbacks(getApplicationContext(), loadListener, LoadAction.D_UPDATE_AFTER_OPEN_OR_UPDATE).execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * The launched guard means the skip button, the ad callback, onFinished and onResume can all
     * call this without starting MainActivity twice. finish then removes the splash screen from
     * the back stack.
     */
    public void openMain() {

        if (launched) return;
        launched = true;

        Intent intent = new Intent(
                SplashActivity.this,
                MainActivity.class);

        startActivity(intent);
        finish();
    }

    @Override
    public void onComplete() {

        // When the application already holds loaded data and this screen has not started a load,
        // it goes straight to MainActivity.
        if (!app.isLoaded()) {

            if (!loadStarted) {
                loadStarted = true;

                // onReady and onStart can arrive in either order. Each advances the state only
                // once the other has been seen, so exactly one of them triggers the next step.
                loadListener = new MapLoader.LoadListener() {

                    @Override
                    public void onStart() {
                        started = true;
                        if (ready) advanceState();
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation, like a stale result, advances without waiting for the
                        // ready/start handshake.
                        cancelled = true;
                        advanceState();
                    }

                    @Override
                    public void onFinished() {
                        // If neither an ad event nor an update has arrived, leaving waits for the
                        // ad callback, which checks finished, or for the skip button. Detaching
                        // the listener first stops further loader callbacks from reaching this
                        // screen.
                        finished = true;
                        app.setLoaded(true);

                        if (adLoaded || updated) {
                            app.getMapLoader().setListener(null);
                            openMain();
                        }

                        skipButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onReady() {
                        ready = true;
                        if (started) advanceState();
                    }

                    @Override
                    public void onStale() {
                        advanceState();
                    }

                    @Override
                    public void onUpdated() {
                        updated = true;
                    }

                    @Override
                    public void onError(String message) {

                        // Shows the message both inline and in an alert titled with the loading
                        // warning.
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(message);
                        AppUtils.showAlert(SplashActivity.this,
                                getResources().getString(R.string.txt_loading_warning),
                                message);
                    }

                    @Override
                    public void onReset() {
                        resetDone = true;
                    }
                };

                app.startLoading(getApplicationContext(), null, loadListener);

            }
        } else {
            if (!loadStarted) {
                openMain();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            Preferences preferences = new Preferences(this);
            preferences.setStarted(false);

            setContentView(R.layout.activity_splash);
            app = (TMApplication) this.getApplication();

            skipButton = (Button) findViewById(R.id.skipButton);
            // Stays hidden until onFinished makes it visible; clicking it goes to MainActivity
            // through the same launched guard.
            skipButton.setVisibility(View.GONE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMain();
                }
            });

            errorView = (TextView) findViewById(R.id.errorMessage);
            errorView.setVisibility(View.GONE);

            if (!(getApplication() instanceof TMApplication)) {
                openMain();
            } else {

                // Every ad event sets adLoaded, including failure and no-ad events, so a failed ad
                // does not hold the splash screen. If loading has already finished, MainActivity
                // opens at once.
                adListener = new BaseApplication.AdCallback() {

                    @Override
                    public void onAdEvent(AdEvent onEvent) {
                        adLoaded = true;
                        if (finished) openMain();
                    }
                };


                app.getSettings().attach(this);
                app.getSettings().setListener(this);
                app.getSettings().update(this);

                app.showAppOpenAd(SplashActivity.this, adListener);
            }

        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The settings and the map loader hold this screen and its listeners no longer.
        if (app != null) {
            app.getSettings().attach(null);
            app.getSettings().setListener(null);
            app.getMapLoader().setListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // When loading has finished, returning to this screen clears launched so that openMain
            // starts MainActivity again.
            if (finished) {
                launched = false;
                openMain();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * The labels become the prefix of error strings in doInBackground, for example "LOAD="
     * followed by the exception message. B_UPDATE has no branch there, so a task created with it
     * does nothing.
     */
    public static enum LoadAction {
        A_CREATE("CREATE"),
        B_UPDATE("UPDATE"),
        C_LOAD("LOAD"),
        D_UPDATE_AFTER_OPEN_OR_UPDATE("UPDATE_AFTER_OPEN_OR_UPDATE");

        private String label;

        LoadAction(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }


    /**
     * Runs create, update or load off the main thread. ProgressCallback lets the application's code
     * call the protected publishProgress.
     */
    public class LoadCallbacks extends AsyncTask<Void, String, Void> {

        private Context context;
        private MapLoader.LoadListener listener;
        private ProgressCallback sink;
        private LoadAction action;
        private String error = null;

        public LoadCallbacks(Context context, MapLoader.LoadListener listener, LoadAction action) {
            this.context = context;
            this.listener = listener;
            this.sink = new ProgressCallback(this);
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Create and update pass the progress sink to the application so that it can
                // publish progress from this background thread.
                if (action == LoadAction.A_CREATE) {
                    ((TMApplication) getApplication()).createData(sink);
                } else if (action == LoadAction.D_UPDATE_AFTER_OPEN_OR_UPDATE) {
                    ((TMApplication) getApplication()).updateData(sink);
                } else if (action == LoadAction.C_LOAD) {

                    publishProgress(
                            AppUtils.intToString(0),
                            getResources().getString(R.string.msg_loading));

                    TMApplication app = ((TMApplication) getApplication());

                    DateUtils.currentTimeMillis();

                    // Use the stored page, else the one with code 0, else create a new one.
                    long pageId = new Preferences(context).getLong(Preferences.PAGE_ID);

                    GameRecord page = null;
                    // A stored id of 0 or below skips the first lookup.
                    if (pageId > 0) {
                        page = DatabaseQueries.findPageByParentAndIndex(app, pageId, 0);
                    }

                    if (page == null) {
                        page = DatabaseQueries.findPageByCode(app, 0);
                    }

                    // When neither lookup finds a page, a new one is created with the map name
                    // resource, and its child at index 0 is looked up. If that child is also
                    // missing, pageId stays the created id.
                    if (page == null) {
                        pageId = DatabaseQueries.createPage(app, getResources().getString(R.string.txt_iterator_map));
                    }


                    if (page == null) {
                        page = DatabaseQueries.findPageByParentAndIndex(app, pageId, 0);
                    }

                    if (page != null) {
                        pageId = page.getId();
                    }

                    app.getMapLoader().setListener(listener);

                    // -1L and the three flags are createData's categoryId, isPage, allowReload and
                    // checkPage.
                    app.getMapLoader().createData(
                            sink,
                            null,
                            pageId,
                            -1L,
                            true,
                            false,
                            false);

                    DateUtils.currentTimeMillis();

                }

            } catch (Exception e) {
                // Errors are kept rather than thrown, and onPostExecute reports them on the main
                // thread.
                error = action + "=" + e.getMessage();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            super.onProgressUpdate(values);

            try {
                // Expects values[0] to be a percentage string and values[1] to be the text: "150"
                // shows 100% and "-5" shows 0%. Fewer than two values end in the catch and leave
                // the views unchanged.
                Integer percentage = AppUtils.parseInt(values[0]);
                String text = values[1];
                if (percentage < 0) percentage = 0;
                if (percentage > 100) percentage = 100;
                ((TextView) findViewById(R.id.loading_message)).setText(text);
                ((TextView) findViewById(R.id.percentage_text)).setText(percentage + "%");

            } catch (Exception ignored) {
            }

        }


        @Override
        protected void onPostExecute(Void result) {
            try {
                this.isCancelled();
                // A failure of the background work is shown by the splash screen's listener.
                if (error != null) loadListener.onError(error);
            } catch (Exception ignored) {
            }

        }

        public class ProgressCallback {
            private LoadCallbacks task;

            public ProgressCallback(LoadCallbacks task) {
                this.task = task;
            }

            /**
             * publishProgress delivers the values to onProgressUpdate on the main thread, so
             * callers pass a percentage string followed by a message.
             */
            public void onProgress(String... progress) {
                task.publishProgress(progress);
            }
        }

    }
}
