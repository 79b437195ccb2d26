/*
 * Builds the game map held in a MapShape store from Android resource arrays and database rows,
 * then reports to the UI through a listener and an optional Handler. createData decides whether
 * anything must be loaded. A first-stage LoadTask (mode 1) reads countries and regions on eight
 * pool threads, links regions to neighbouring towns and countries to their neighbours, and its
 * onPostExecute stores them and chains a second-stage task (mode 2). The second stage reads the
 * saved page record, assigns towns to states on eight more threads and fills a separate result
 * store, which onPostExecute copies into store on the main thread before calling onFinished.
 * Progress is reported as percentages scaled above a base value, so a chained second stage covers
 * the span from 70 to 100.
 */
package eu.valriza.game.caltazo;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import caltazo.database.Answer;
import caltazo.database.Country;
import caltazo.database.GameRecord;
import caltazo.database.Province;

import app.mapview.Coordinates;
import app.mapview.LocationRef;
import app.mapview.NeighborLink;
import app.mapview.RouteEdge;
import app.mapview.StateNode;
import app.mapview.Territory;
import app.mapview.MapRegion;
import app.mapview.TerritoryState;
import app.mapview.TextLabel;
import app.mapview.TownCalc;
import app.mapview.TownEntry;

import app.util.AppUtils;
import app.util.DatabaseQueries;
import app.util.DateUtils;
import app.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapLoader {

    /**
     * Shared target of every load. Mode 1 writes its regions and countries here. startTaskIfReady
     * hands those lists back to mode 2, whose results (towns, places, markers, labels, routes,
     * links) are copied in afterwards.
     */
    public MapShape store = new MapShape();

    private Context context;
    /**
     * Holds only the most recently started task; starting another overwrites the reference without
     * cancelling the earlier one.
     */
    private LoadTask loadTask = null;
    /**
     * Optional: while it is null, sendMessage drops every message.
     */
    private Handler progressHandler;
    /**
     * Taken by casting the application context in the constructor and passed to every
     * DatabaseQueries call.
     */
    public TMApplication app;

    // --- UI Callbacks ---
    public interface LoadListener {
        void onStart();
        void onCancel();
        void onFinished();
        void onReady();
        void onReset();
        void onUpdated();
        void onError(String msg);
        void onStale();
    }

    /**
     * May be null, and every call site checks for that. Of the callbacks, this class itself
     * invokes only onFinished and onError.
     */
    LoadListener listener;


	/** @brief Execute the loading task. */
	private void startTask(Context ctx, SplashActivity.LoadCallbacks.ProgressCallback callback, ProgressBar progressBar, long id,
						   long categoryId, int mode, boolean checkPage, boolean reloadCountries) {
        // Passes null regions and countries, so the task starts from its own empty lists and its
        // progress base is 0. An exception while creating or executing the task is swallowed, and
        // the listener then hears nothing.
        try {
            loadTask = new LoadTask(ctx, callback, progressBar, mode, id, categoryId, null, null, "",
                        checkPage, reloadCountries, 0);

            loadTask.execute();
        } catch (Exception ignored) { }
	}


    /** \brief Start a loading task with the already loaded regions and countries, if both are present */
    private void startTaskIfReady(Context ctx, SplashActivity.LoadCallbacks.ProgressCallback callback, ProgressBar progressBar, long id,
                                  long categoryId, int mode, boolean checkPage, boolean reloadCountries, int percentBase) {
        // Starts nothing unless the store already holds both countries and regions; in that case
        // no listener callback follows either. Otherwise the store's own lists go into the task,
        // and percentBase sets where its reported progress starts, e.g. 70 when chained from mode
        // 1.
        try {
            if ( hasAllData() ) {
                loadTask = new LoadTask(ctx, callback, progressBar, mode, id, categoryId, store.getRegions(),
                                        store.getCountries(), "", checkPage, reloadCountries, percentBase);

                loadTask.execute();
            }
        } catch (Exception ignored) { }
    }


	/** \brief Load countries data from the database */
	private ArrayList loadCountries(Context ctx) {

		// Each non-null row becomes a Territory labelled through ResourceUtils.pickLabel, with a
		// flag drawable resolved by name. The raw list holds only Territory objects.
		ArrayList countries = new ArrayList();
		try {
            List list = DatabaseQueries.listAllItems(app);
            // Null rows are skipped. Any exception ends the loop and returns the countries read up
            // to that point.
            for (int i = 0; i < list.size(); i++) {
                Country country = (Country) list.get(i);
                if (country != null) {
                    String countryName = ResourceUtils.pickLabel(ctx, country.getType(), country.getResName(), country.getCustomName(), country.getCode());
                    int flagResId = AppUtils.getDrawableId(ctx, country.getResDrawFlagName());

                    countries.add(new Territory(new app.mapview.Country(country.getId(), country.getCode(), countryName,
                            country.getType(), country.getCustomFlag()), country.getMode(),
                            country.getCustomColor(), flagResId, country.getNeighbors(),
                            country.getProvinceCentral()
                    ));
                }
            }
		} catch (Exception ignored) {}

		return countries;
	}

    /** \brief Clear stored map data; with all also the regions and countries */
    public void resetData(boolean all) {
        // With all false the regions and countries survive, so the next createData takes the
        // branch that starts mode 2 directly instead of a full mode 1 reload.
        if (all) {
            store.clearRegions();
            store.clearCountries();
        }
        store.clearTowns();
        store.clearPlaces();
    }

    /**
     * Returns true only when nothing has to load: the store already has towns for this id,
     * countries and regions are present and allowReload is false, and onFinished is then called at
     * once. In every other case it returns false and the outcome arrives later through the
     * listener. isPage becomes the task's updateFlag, which controls the Handler messages, and
     * checkPage becomes its reloadFlag, which reloads countries in mode 2.
     */
    public boolean createData(SplashActivity.LoadCallbacks.ProgressCallback callback, ProgressBar progressBar, long id,
                           long categoryId, boolean isPage, boolean allowReload, boolean checkPage) {
        // default return value
        boolean result = false;

        try {
            if ((store != null)) {
                // Example: on the first call the store is empty, hasAllData is false and this
                // branch runs. A call with any id while countries and regions are loaded, unless
                // that id already has towns, takes the else branch and reuses them.
                if (((store.getGameId() == id) && (store.getTowns().size() != 0)) || !hasAllData()) {
                    // isDataMissing is the exact negation of hasAllData, so when the outer test
                    // passed through !hasAllData this test is always true and a full reload
                    // starts.
                    if (isDataMissing() || allowReload) {
                        // clear world data
                        store.clearTowns();
                        store.clearPlaces();

                        // start data loading
                        store.setWorldId(id);
                        // Full reload: mode 1 loads countries and regions, and its onPostExecute
                        // chains mode 2 with a progress base of 70.
                        startTask(context, callback, progressBar, id, categoryId, 1, isPage, checkPage);
                    } else  {
                        // finish loading process
                        if (listener != null) {
                            listener.onFinished();
                        }
                        result = true;
                    }
                } else {
                    // update data for the new world
                    store.setWorldId(id);
                    // Regions and countries are kept. Only the per-world towns and places are
                    // rebuilt, by a mode 2 task whose progress starts at 0.
                    store.clearTowns();
                    store.clearPlaces();

                    // continue processing
                    startTaskIfReady(context, callback, progressBar, id, categoryId, 2, isPage, checkPage, 0);
                }
            }
        } catch (Exception ex) {
            // error in data loading processing
            if (listener != null) {
                // The message is prefixed with the method name, and the return value stays false.
                listener.onError("createData=" + ex.getMessage());
            }
        }

        return result;
    }


	/** @brief Return the in-memory world map state. */
	public MapShape getStore() {
		return store;
	}

    @Override
    public String toString() {
        return "count=" + store.getPlaces().size();
    }

    /**
     * The Context's application object must be a TMApplication or the cast throws. The shape data
     * is loaded from resources before any task can run.
     */
    public MapLoader(Context ctx) {
        this.context = ctx;
        this.app = (TMApplication) ctx.getApplicationContext();
        store.loadShapes(ctx.getResources());
    }

    /** \brief Load towns data from the resource arrays in the range f1..f2 */
    public ArrayList loadTowns(Context ctx, int f1, int f2) {

        // Reads entries f1..f2 inclusive of R.array.towns; each entry is the resource id of a
        // nested typed array describing one region. Only regions whose code at index 0 matches a
        // database province are returned. Any exception, such as a null string at index 9, ends
        // the loop and returns the regions read so far. Mode 1 workers call this concurrently,
        // each with its own non-overlapping range.
        ArrayList loaded = new ArrayList();
        try {
            Resources res = ctx.getResources();
            TypedArray townsArray = res.obtainTypedArray(R.array.towns);
            ctx.getResources().getString(R.string.menu_all_regions);
            // define resource number to load current area data
            int resNameX;
            int groupX;
            int groupY;
            int colorX;
            int typeX;
            for (int i = f1; i <= f2; i++) {
                // define resource number to load current area data
                resNameX = townsArray.getResourceId(i, 0);
                TypedArray currRegion = res.obtainTypedArray(resNameX);
                String regionName;
                // The nested array is read by fixed position, so its layout in resources must keep
                // these indexes.
                String townInfo = currRegion.getString(8);
                String longInfo = currRegion.getString(17);
                String currArticle = currRegion.getString(6);
                String regionCode = currRegion.getString(0);
                TextLabel label = new TextLabel(ctx, townInfo, longInfo, currArticle);
                label.prepare(regionCode, 0, 1);
                TextLabel subLabel;
                String subInfo = currRegion.getString(9);
                // An empty sub-label text reuses the main label, so the sub-label coordinates
                // passed below equal the label's.
                if (subInfo.equals("")) {
                    subLabel = label;
                } else {
                    subLabel = new TextLabel(ctx, subInfo, "", currArticle);
                    subLabel.prepare(regionCode, 0, 1);
                }
                // check the region in the database
                Province loadedProvince = DatabaseQueries.findByName(app, currRegion.getString(0));
                // A code missing from the database drops this region silently; its name is picked
                // between the stored name and the custom name by chooseNonEmpty.
                if (loadedProvince != null) {
                    // found - update custom name
                    regionName = ResourceUtils.chooseNonEmpty(loadedProvince.getName(), loadedProvince.getCustomName());
                    // update loaded values
                    groupX = currRegion.getInt(3, 1);
                    // These integer fields fall back to 1 when the item is not defined in the
                    // nested array.
                    groupY = currRegion.getInt(5, 1);
                    typeX = currRegion.getInt(11, 1);
                    int fromRegionX = currRegion.getInt(16, 1);
                    colorX = currRegion.getInt(12, 1);

                    // update label
                    MapRegion loadedRegion = new MapRegion(
                            new LocationRef(loadedProvince.getId(), loadedProvince.getCode(), regionName),
                                regionName, groupX, 400, 800, currRegion.getString(4),
                                groupY, colorX, typeX, fromRegionX,
                                label.x, label.y, subLabel.x, subLabel.y, label.width, label.height,
                                0, currRegion.getString(10), 0);

                    // A type of 0 is replaced by the value TownCalc.computeType derives from the
                    // finished region.
                    if (loadedRegion.getType() == 0) {
                        int type = (int) TownCalc.computeType(loadedRegion);
                        loadedRegion.setType(type);
                    }

                    loaded.add(loadedRegion);
                }
                currRegion.recycle();
            }
            townsArray.recycle();
        } catch (Exception ignored) {}

        return loaded;
    }

	/** @brief True if any required dataset is missing (requires reload). */
	public boolean isDataMissing() {

        // True when either list is empty; this is the exact negation of hasAllData.
        return ((store.getCountries().size() == 0) ||
                (store.getRegions().size() == 0));
	}

    public boolean hasAllData() {
        return ((store.getCountries().size() != 0) &&
                (store.getRegions().size() != 0));
    }

    public void setHandler(Handler handler) {
        // A finished mode 2 task with updateFlag set sends messages 31 and 61 to this Handler.
        progressHandler = handler;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }


	/** @brief Async loading task using AsyncTask pattern. */
	public class LoadTask extends AsyncTask<Void, String, Void> {

        /**
         * Shown before the background work and hidden in onPostExecute; null disables all
         * progress-bar updates.
         */
        private ProgressBar progressBar;
        private Context context;
        private long id;
        private long categoryId;
        private int mode;
		private String tag;
        /**
         * When true, onPostExecute sends the Handler messages after mode 2.
         */
        private boolean updateFlag;
        /**
         * When true, mode 2 reloads countries from the database and onPostExecute replaces the
         * store's countries.
         */
        private boolean reloadFlag;
        /**
         * The percentage the reported progress starts from; each step reports base plus a fraction
         * of the remaining span.
         */
        private int progressBase = 0;
        private SplashActivity.LoadCallbacks.ProgressCallback callback;
        /**
         * One slot per mode 1 worker. Each worker writes only its own slot, and the task reads the
         * slots only after the pool has terminated.
         */
        private ArrayList[] regionBuckets;
        /**
         * Mode 2 per-worker lists of TerritoryState, merged into towns after the pool ends.
         */
        private ArrayList[] routeBuckets;
        /**
         * In mode 2 this is the store's list handed in by startTaskIfReady; in mode 1 it is filled
         * from regionBuckets.
         */
        private ArrayList regions = new ArrayList();
        private ArrayList countries = new ArrayList();
        private ArrayList towns = new ArrayList();

        /**
         * Created only in mode 2 and only when a page record exists; otherwise it stays null.
         */
        private MapShape resultStore;

        /**
         * Database rows under the game id, copied for each mode 2 worker.
         */
        private List stateList;
        /**
         * Set to 1 only when the mode 2 block runs to its end without an exception.
         */
        private int status;


        /** \brief Helper method for sending handler message*/
        private void sendMessage(int subject, Object param1) {

            // A missing Handler drops the message. arg1 and arg2 are always 0, so receivers can
            // use only what and obj.
            if (progressHandler == null) {
                return;
            }

            Message msg = progressHandler.obtainMessage();
            msg.what = subject;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = param1;

            progressHandler.sendMessage(msg);
        }

        // Define worker class for threaded processing
        public class LoadWorker implements Runnable {
            // constructor with parameters
            public LoadWorker(int mode, int bucket, int start, int end, ArrayList items, List states, ArrayList keys) {
                // mode selects the job: 1 loads regions start..end, 2 links routes for the whole
                // region bucket with this worker's index, and 3 assigns towns start..end to
                // states. items is the worker's private town copy for modes 2 and 3; states and
                // keys are its answer and node copies for mode 3.
                this.mode = mode;
                this.bucket = bucket;
                this.start = start;
                this.end = end;
                this.items = items;
                this.states = states;
                this.keys = keys;
            }

            private int mode;
            private int bucket;
            private int start;
            private int end;
            private ArrayList items;
            private List states;
            private ArrayList keys;

            // override thread processing code
            @Override
            public void run() {
                // Any other mode value does nothing.
                if (mode == 1) {
                    loadRegionBucket();
                } else if (mode == 2) {
                    linkRouteBucket();
                } else if (mode == 3) {
                    buildTownBucketTask();
                }

            }

            @Override
            public String toString() {
                return "wtIndex=" + bucket;
            }

            // procedure is used only in thread processing
            private void loadRegionBucket() {
                try {
                    // Writes only this worker's slot; if this fails, the slot keeps the empty list
                    // created before the pool started.
                    regionBuckets[bucket] = loadTowns(context, start, end);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // procedure is used only in thread processing
            private void linkRouteBucket() {
                try {
                    // Adds links only to the MapRegion objects of this worker's own bucket,
                    // looking neighbours up in the worker's private town copies.
                    linkRoutes(regionBuckets[bucket], items);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            private void buildTownBucketTask() {
                try {
                    // On failure the slot keeps the empty list created before the pool started, so
                    // that worker's towns are simply missing.
                    routeBuckets[bucket] = buildTownBucket(start, end, bucket, items, states, keys);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }


        public LoadTask(Context ctx, SplashActivity.LoadCallbacks.ProgressCallback callback, ProgressBar progressBar, int mode, long id, long categoryId,
                     ArrayList regions, ArrayList places, String query,
						 boolean checkPage, boolean reloadCountries, int percent) {

            // Null regions or places keep the fresh empty lists; this is how startTask sets up a
            // mode 1 run, while startTaskIfReady passes the store's lists.
            this.context = ctx;
            this.callback = callback;
            this.progressBar = progressBar;
            this.mode = mode;
            this.id = id;
            this.categoryId = categoryId;

			this.status = 0;
            if (regions != null) {
	            this.regions = regions;
            }
            if (places != null) {
	            this.countries = places;
            }
			this.tag = query;
            this.updateFlag = checkPage;
            this.reloadFlag = reloadCountries;
            this.progressBase = percent;

		}

        @Override
		protected void onPreExecute() {

            // The bar stays visible until onPostExecute hides it, including after a cancel.
            try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {}
		}


		/** @brief Background phase: collect all required data. */
		@Override
		protected Void doInBackground(Void... voids) {


            // A run executes either mode 1 or mode 2. Every exception is swallowed, so a failure
            // leaves the lists partly filled and onPostExecute still runs with them.
            int percentLevel;

            try {

                // label shown with the progress updates
                String defRegionName = MapLoader.this.context.getResources().getString(R.string.menu_all_regions);

                if (mode == 1) {
                    // The fraction is truncated before the base is added. With base 0, mode 1
                    // reports 1, 10, 50 and 60. With base 70, mode 2 reports 73 ((int)(30 * 0.1) =
                    // 3), then 79, 91, 98 ((int)28.5 = 28) and 100.
                    percentLevel = (int) ((100 - progressBase) * 0.01) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel), defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }

                    // load country list
                    countries.clear();
                    countries = loadCountries(context);

                    percentLevel = (int) ((100 - progressBase) * 0.1) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel), defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }

                    // prepare the resource arrays with the area data
                    Resources res = context.getResources();
                    TypedArray regionsArray = res.obtainTypedArray(R.array.towns);

                    int f1 = 0;
                    // The array is split into eight inclusive ranges of step + 1 entries. With 20
                    // entries, step is 2 and the ranges are 0..2, 3..5, up to 18..19, and the
                    // eighth range 21..19 is empty. Since 8 * (step + 1) always exceeds the
                    // length, every entry is covered and only the trailing ranges can be short or
                    // empty.
                    int threadCount = 8;
                    // calculate position to split the data
                    int step = (int) Math.floor(regionsArray.length() / threadCount);
                    regionBuckets = new ArrayList[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        regionBuckets[i] = new ArrayList();
                    }

                    DateUtils.currentTimeMillis();

                    // determine last element
                    int f2 = step;
                    // The clamp keeps f2 inside the array. With an empty array f2 becomes -1, and
                    // every range loop is skipped.
                    if (f2 >= regionsArray.length()) {
                        f2 = regionsArray.length() - 1;
                    }
                    // threaded version
                    ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                    for (int i = 0; i < threadCount; i++) {
                        // create thread task
                        Runnable worker = new LoadWorker(1, i, f1, f2, null, null, null);
                        // alter parameters for the next step
                        f1 = f1 + step + 1;
                        f2 = f2 + step + 1;
                        if (f2 >= regionsArray.length()) {
                            f2 = regionsArray.length() - 1;
                        }
                        // execute async task
                        executor.execute(worker);
                    }
                    regionsArray.recycle();
                    // shutdown executor
                    executor.shutdown();
                    // wait when current executor finishing
                    while (!executor.isTerminated()) {
                        // Blocks the background thread, polling every 100 ms, until all workers
                        // have ended, so every bucket is complete before the merge.
                        Thread.sleep(100);
                    }

                    // update control level value of progress
                    percentLevel = (int) ((100 - progressBase) * 0.5) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel), defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }

                    // Buckets hold contiguous ranges and are merged in index order, so regions
                    // follow resource order minus the entries that were skipped.
                    regions.clear();

                    // combine loaded towns into one list
                    for (int i = 0; i < regionBuckets.length; i++) {
                        ArrayList bucket = regionBuckets[i];
                        for (int j = 0; j < bucket.size(); j++) {
                            MapRegion region = (MapRegion) bucket.get(j);
                            regions.add(region);
                        }
                    }

                    DateUtils.currentTimeMillis();
                    DateUtils.currentTimeMillis();

                    // start building routes between loaded towns
                    threadCount = 8;
                    // calculate position to split the data
                    step = (int) Math.floor(regions.size() / threadCount);
                    f1 = 0;
                    // determine last element
                    f2 = step;
                    if (f2 >= regions.size()) {
                        f2 = regions.size() - 1;
                    }
                    // threaded version
                    executor = Executors.newFixedThreadPool(threadCount);

                    // Each worker links the regions in the first-stage bucket with its own index,
                    // so the work is divided along those buckets.
                    for (int cx = 0; cx < threadCount; cx++) {
                        // Every worker gets its own copy of all towns as TownEntry objects. The
                        // threads read this lookup data without sharing the MapRegion objects
                        // that linkRoutes changes.
                        ArrayList townCopies = new ArrayList(regions.size());
                        for (MapRegion region: (ArrayList<MapRegion>) regions) {
                            townCopies.add(new TownEntry(region.getLocation().getKey(), region.getNeighbors(), region.getLocation().getId(),
                                                    region.getLocation().getName(), region.getGroup(), region.getColor(),
                                                    region.getStatus(), region.getLevel(),
                                                    new Coordinates(region.getCoordinates().left, region.getCoordinates().top, region.getCoordinates().centerY, region.getCoordinates().centerX)
                                ));
                        }

                        // create thread task
                        Runnable worker = new LoadWorker(2, cx, f1, f2, townCopies, null, null);
                        // alter parameters for the next step
                        f1 = f1 + step + 1;
                        f2 = f2 + step + 1;
                        if (f2 >= regions.size()) {
                            f2 = regions.size() - 1;
                        }
                        // execute async task
                        executor.execute(worker);
                    }
                    // shutdown executor
                    executor.shutdown();

                    percentLevel = (int) ((100 - progressBase) * 0.6) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }

                    // wait when current executor finishing
                    while (!executor.isTerminated()) {
                        // Linking must finish before the merge below, since the merged objects are
                        // the ones the workers change.
                        Thread.sleep(100);
                    }
                    // combine loaded towns into one list
                    regions.clear();
                    // Rebuilt from the same bucket objects, which now carry the workers' links.
                    // linkNeighbors depends on this merged list to find central regions.
                    for (int i = 0; i < regionBuckets.length; i++) {
                        ArrayList bucket = regionBuckets[i];
                        for (int j = 0; j < bucket.size(); j++) {
                            MapRegion region = (MapRegion)bucket.get(j);
                            regions.add(region);
                        }
                    }

                    DateUtils.currentTimeMillis();

                    // link neighboring countries
                    linkNeighbors(countries);
                } //// mode 1

                // Mode 2 uses the regions and countries handed in from the store; countries are
                // reloaded from the database only when reloadFlag is set.
                if (mode == 2) {

                    percentLevel = (int) ((100 - progressBase) * 0.1) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }

                    // update country collection
                    if (reloadFlag) {
                        countries.clear();
                        countries = loadCountries(context);
                    }

                    // fetch the saved page (if any)
                    GameRecord record = DatabaseQueries.findPageById(app, id);
                    // Without a saved record the whole block is skipped and resultStore stays
                    // null, yet status and the final percentage are still set below.
                    if (record != null) {
                        switch (record.getType()) {
                            // Record types 1 and 2 first get their missing markers added in the
                            // database, before the state rows are read from it.
                            case 1:
                            case 2:
                                // add the markers the page lacks
                                DatabaseQueries.addMissingMarkers(app, id);
                                break;
                            default:
                                break;
                        }

                        // create new board Shape object
                        resultStore = new MapShape();

                        // fill accumulated collection
                        resultStore.setWorldId(id);
                        // The result is built apart from store, so store changes only later, on
                        // the main thread in onPostExecute.
                        resultStore.setRegions(regions);
                        resultStore.setCountries(countries);
                        resultStore.rebuild(2);

                        percentLevel = (int) ((100 - progressBase) * 0.3) + progressBase;
                        if (callback != null) {
                            callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(percentLevel);
                        }

                        // load country information
                        Territory defCountry = resultStore.findCountry("L_TD");
                        // Throws if no country with that code exists, which ends the background
                        // phase with resultStore only partly filled and status still 0.
                        resultStore.assignOwner(1, defCountry.getOwner().getCreatedAt());
                        resultStore.setChangedFlag(1);

                        context.getResources().getString(R.string.msg_loading_owners);

                        // load states list
                        stateList = DatabaseQueries.listByParent(app, id);

                        // calculate position to split the data
                        int step = (int) Math.floor((double) regions.size() / 8);
                        // Uses the same eight-way inclusive split as mode 1. Each mode 3 worker
                        // walks indexes start..end of its town copy, which is in the same order as
                        // regions.
                        ExecutorService executor = Executors.newFixedThreadPool(8);
                        int f1 = 0;
                        // determine last element
                        int f2 = step;
                        if (f2 >= regions.size()) {
                            f2 = regions.size() - 1;
                        }
                        // create and initialize array for buffering
                        routeBuckets = new ArrayList[8];
                        ArrayList townCopies;
                        for (int i = 0; i < 8; i++) {
                            routeBuckets[i] = new ArrayList();
                        }
                        // run executor at 8 threads
                        for (int i = 0; i < 8; i++) {
                            townCopies = new ArrayList(regions.size());
                            for (MapRegion region: (ArrayList<MapRegion>) regions) {
                                townCopies.add(new TownEntry(region.getLocation().getKey(), region.getNeighbors(), region.getLocation().getId(),
                                        region.getLocation().getName(), region.getGroup(), region.getColor(),
                                        region.getStatus(), region.getLevel(),
                                        new Coordinates(region.getCoordinates().left, region.getCoordinates().top, region.getCoordinates().centerY, region.getCoordinates().centerX)
                                ));
                            }

                            // Answers and state nodes are copied per worker as well, so the
                            // threads share no lists and no entry objects.
                            List answerCopies = new ArrayList<Answer>();
                            for (Answer answer: (List<Answer>) stateList) {
                                answerCopies.add(new Answer(answer.getId(), answer.getMarkerId(), answer.getProvinceId(), answer.getOriginMarkerId(), answer.getTownCode(), answer.getStateCode()));
                            }

                            ArrayList nodeCopies = new ArrayList(countries.size());
                            for (Territory country: (ArrayList<Territory>) countries) {
                                // Each node is built from a country owner's creation time and
                                // name; buildTownBucket matches state ids against the node key.
                                nodeCopies.add(new StateNode(
                                        country.getOwner().getCreatedAt(),
                                        country.getOwner().getName()
                                ));
                            }

                            // create thread task
                            Runnable worker = new LoadWorker(3, i, f1, f2, townCopies, answerCopies, nodeCopies);
                            // alter parameters for the next step
                            f1 = f1 + step + 1;
                            f2 = f2 + step + 1;
                            if (f2 >= regions.size()) {
                                f2 = regions.size() - 1;
                            }
                            // execute async task
                            executor.execute(worker);
                        }

                        percentLevel = (int) ((100 - progressBase) * 0.7) + progressBase;
                        if (callback != null) {
                            callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(percentLevel);
                        }

                        // shutdown executor
                        executor.shutdown();
                        // wait when current executor finishing
                        while (!executor.isTerminated()) {
                            Thread.sleep(100);
                        }

                        percentLevel = (int) ((100 - progressBase) * 0.95) + progressBase;
                        if (callback != null) {
                            callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(percentLevel);
                        }

                        // Merged in bucket order, so towns follow regions order minus the towns
                        // that matched no state.
                        towns.clear();

                        // combine loaded towns into one list
                        for (int i = 0; i < routeBuckets.length; i++) {
                            ArrayList bucket = routeBuckets[i];
                            for (int j = 0; j < bucket.size(); j++) {
                                TerritoryState town = (TerritoryState) bucket.get(j);
                                towns.add(town);
                            }
                        }
                        // store new towns information on board
                        resultStore.setTowns(towns);

                        // make state for each country
                        for (int i = 0; i < resultStore.getCountries().size(); i++) {
                            // One place is added per non-null country, built from its owner with
                            // the constants shown.
                            Territory country = (Territory) resultStore.getCountries().get(i);
                            if (country != null) {
                                resultStore.addPlace(new app.mapview.Province(country.getOwner(), 10000, 0, 0));
                            }
                        }

                        // restore the saved state of the record
                        if (record.getType() == 3) {
                            // Only type 3 records restore the saved state. This happens after
                            // rebuild steps 3 and 4, and is followed by closing, resetting and
                            // closing the shapes again.
                            resultStore.rebuild(3);
                            resultStore.rebuild(4);
                            resultStore.setSavedState(record.getSavedState());

                            resultStore.closeShapes(0, null);
                            resultStore.resetShapes();

                            resultStore.closeShapes(1, null);
                        }
                    }

                    status = 1;

                    percentLevel = (int) ((100 - progressBase) * 1.0) + progressBase;
                    if (callback != null) {
                        callback.onProgress(AppUtils.formatPercent(percentLevel),defRegionName);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(percentLevel);
                    }
                } ////// mode = 2

            } catch (Exception ignored) {
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

            // trace of the reached steps, reported on error
            String tag = "";
			try {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

				// A cancelled task stops here after hiding the bar, so no listener call and no
				// chained mode 2 follow.
				if (isCancelled()) {
                    return;
                }

                // Each passed step appends a marker. For example, the error text
                // onPostExecute=1;2;g1;g2;$=… shows that the failure came from rebuild(3).
                tag = "" + "1;";

                // mode 1: fill store with fresh data and start the 2nd stage
                // mode 2: make store to use data

                if ((mode == 1) && (MapLoader.this.store != null)) {
                    tag = tag + "a;";
                    // populate store: region and country items
                    MapLoader.this.store.setRegions(regions);
                    MapLoader.this.store.setCountries(countries);
                    MapLoader.this.store.rebuild(2);
                    // Chains the second stage with base 70, passing updateFlag and reloadFlag on.
                    // startTaskIfReady needs both lists non-empty, so a mode 1 run that loaded no
                    // countries or no regions ends here without any listener call.
                    tag = tag + "b;";

                    // initiate 2nd stage
                    startTaskIfReady(context, callback, progressBar, id, categoryId, 2, updateFlag, reloadFlag, 70);
                    tag = tag + "c;";
                } /// mode = 1

                tag = tag + "2;";

                if (mode == 2) {

                    // If no page record was found, resultStore is null and this line throws; the
                    // catch then reports onError with the tag 1;2;.
                    store.setWorldId(resultStore.getGameId());
                    store.setSavedState(resultStore.getSavedState());
                    store.setChangedFlag(resultStore.getChangedFlag());

                    // make store to use data
                    if (reloadFlag || (store.getCountries().isEmpty())) {
                        // Countries are replaced only on reload or when the store has none, and
                        // mode 2 never replaces the store's regions.
                        store.setCountries(countries);
                        store.rebuild(2);
                    }
                    store.setTowns(resultStore.getTowns());

                    store.setPlaces(resultStore.getPlaces());
                    store.setMarkers(resultStore.getMarkers());
                    store.setLabels(resultStore.getLabels());
                    store.setRoutes(resultStore.getRoutes());
                    store.setLinks(resultStore.getLinks());

                    tag = tag + "g1;";
                    // Rebuild steps run in the order 1, 3, 4, after all the sets above are in
                    // place.
                    store.rebuild(1);

                    tag = tag + "g2;";
                    store.rebuild(3);

                    tag = tag + "g3;";
                    store.rebuild(4);

                    tag = tag + "h;";
                    Country countryVal;
                    // A categoryId of 0 or less means there is no category to look up.
                    if (categoryId > 0) {
                        countryVal = DatabaseQueries.findCategoryById(app, categoryId);
                    } else {
                        countryVal = null;
                    }
                    tag = tag + "i;";
                    // With updateFlag set, the Handler gets message 31 carrying the category row,
                    // or null, before onFinished, and message 61 after it.
                    if (updateFlag) {
                        sendMessage(31, countryVal);
                    }
                    if (listener != null) {
                        listener.onFinished();
                    }
                    tag = tag + "j;";

                    if (updateFlag) {
                        sendMessage(61, null);
                    }
                }

            } catch (Exception ex) {
                if (listener != null) {
                    listener.onError("onPostExecute=" + tag + "$=" + ex.getMessage());
                }
			}

		}


        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /** \brief return town list as a bucket for processing class*/
        private ArrayList buildTownBucket(int f1, int f2, int bucket, ArrayList townList, List answers, ArrayList nodes ) {

            // For each town in f1..f2 the state id comes from an answer with a matching town code,
            // or else from the town's parent code. Example: a town with no answer and parent code
            // P yields a TerritoryState with the id of the node keyed P. Towns whose id matches no
            // node are dropped, and any exception ends the loop, returning what was built so far.
            ArrayList states = new ArrayList();
            try {
                for (int i = f1; i <= f2; i++) {
                    TownEntry town = (TownEntry) townList.get(i);
                    // check for null error
                    if (town != null) {
                        // check the parent value
                        String code = town.getCode();
                        Answer answer = findStateByKey(answers, code);
                        // An answer row overrides the parent code given in the resources.
                        String stateId = (answer != null) ? answer.getStateCode() : town.getParentCode();

                        StateNode node = findState(nodes, stateId);
                        // assign to map object
                        if (node != null) {
                            states.add(new TerritoryState(node.getId(), new LocationRef(town.getId(), town.getCode(), town.getName()),
                                    town.getGroup(), town.getLevel(),
                                    0, 0, 0, 0,
                                    0, 0, null, 0));
                        }
                    }
                }
            } catch (Exception ignored) {}

            return states;
        }


		/** @brief Link each region to its neighboring towns with their distance. */
		private void linkRoutes(ArrayList regionList, ArrayList townList) {

            // The region's neighbour string is split on ';' and each token is looked up by town
            // code. Empty tokens, unknown codes and towns whose status is NEUTRAL get no link. The
            // distance is Euclidean between centres: centres (0,0) and (3,4) give 5. An exception
            // stops linking for all remaining regions of the bucket.
            try {
                for (int i = 0; i < regionList.size(); i++) {
                    // get territory object
                    MapRegion region = (MapRegion) regionList.get(i);
                    String neighbors = region.getNeighbors();
                    String[] tokens = neighbors.split(";");
                    // track spaces
                    int space = tokens.length;

                    if (space > 0) {
                        // if found add to collection
                        for (int j = 0; j < tokens.length; j++) {
                            if (!tokens[j].equals("")) {
                                TownEntry town = findTown(townList, tokens[j]);
                                if ((town != null) && (town.getStatus() != MapShape.NEUTRAL)) {
                                    // calculate distance
                                    double distance = Math.sqrt(Math.pow(town.getCoordinates().centerX - region.getCoordinates().centerX, 2) +
                                            Math.pow(town.getCoordinates().centerY - region.getCoordinates().centerY, 2));
                                    NeighborLink link = new NeighborLink(new LocationRef(town.getId(), town.getCode(), town.getName()), distance);
                                    region.getLinks().add(link);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
		}


        /** @brief Link each the source country to the neighboring countries. */
        private void linkNeighbors(ArrayList countries) {

            // A country's title holds ';'-separated neighbour names, matched against owner names,
            // and its description holds the key of its central region in the merged regions list.
            // A neighbour gets a RouteEdge only if its description is non-empty and both central
            // regions are found. The distance is Euclidean between their centres, and an
            // exception, for example from a null entry, stops linking for all remaining countries.
            try {
                for (int i = 0; i < countries.size(); i++) {
                    Territory country = (Territory) countries.get(i);
                    String neighbors = country.getTitle();
                    String[] tokens = neighbors.split(";");
                    int space = tokens.length;

                    if (space > 0) {
                        // Looked up once per country; if it is null, none of that country's
                        // neighbours get an edge.
                        MapRegion central = findRegionByKey(regions, country.getDescription());
                        // if found add to collection
                        for (int j = 0; j < tokens.length; j++) {
                            if (!tokens[j].equals("")) {
                                Territory neighbor = findRegion(countries, tokens[j]);
                                if ((neighbor != null) && (!neighbor.getDescription().equals(""))) {
                                    MapRegion neighborCentral = findRegionByKey(regions, neighbor.getDescription());
                                    if ((neighborCentral != null) && (central != null)) {
                                        double distance = Math.sqrt(Math.pow(neighborCentral.getCoordinates().centerX - central.getCoordinates().centerX, 2) +
                                                Math.pow(neighborCentral.getCoordinates().centerY - central.getCoordinates().centerY, 2));
                                        // update route object with distance
                                        RouteEdge edge = new RouteEdge(neighbor.getOwner(), distance);
                                        country.getUnits().add(edge);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        } ////////// linkNeighbors

        // Helper methods for search elements

        /** \brief Find region in array list by region code*/
        private Territory findRegion(ArrayList collection, String code) {

            // Returns the first country whose owner name equals code, or null; a null entry
            // throws.
            Territory result = null;
            for (int i = 0; i < collection.size(); i++) {
                Territory country = (Territory) collection.get(i);
                if (country.getOwner().getName().equals(code)) {
                    result = country;
                    break;
                }
            }

            return result;
        }

        /** \brief Find region by immutable unique identifier in array list.*/
        private MapRegion findRegionByKey(ArrayList collection, String key) {

            // Returns the first region whose location key equals key, or null; a null entry
            // throws.
            MapRegion result = null;
            for (int i = 0; i < collection.size(); i++) {
                MapRegion region = (MapRegion) collection.get(i);
                if (region.getLocation().getKey().equals(key)) {
                    result = region;
                    break;
                }
            }

            return result;
        }


        /** \brief Find town in array list by key name*/
        private TownEntry findTown(ArrayList collection, String code) {

            // Returns the first town with the given code, or null. Each worker searches its own
            // copy linearly, once per neighbour token.
            TownEntry result = null;
            for (int i = 0; i < collection.size(); i++) {
                TownEntry town = (TownEntry) collection.get(i);
                if (town.getCode().equals(code)) {
                    result = town;
                    break;
                }
            }

            return result;
        }

        private StateNode findState(ArrayList collection, String parentId) {

            // Returns the first node whose key equals parentId, or null; a null parentId gives no
            // match.
            StateNode result = null;
            for (int i = 0; i < collection.size(); i++) {
                StateNode node = (StateNode) collection.get(i);
                if (node.getKey().equals(parentId)) {
                    result = node;
                    break;
                }
            }

            return result;
        }

        /** \brief Safe find state by town code in list*/
        private Answer findStateByKey(List collection, String code) {

            // result is reset to null after every miss, so it is non-null only on a match. Any
            // exception, such as a null row or a null town code, also yields null, and the caller
            // then uses the town's parent code.
            Answer result = null;
            try {
                for (int i = 0; i < collection.size(); i++) {
                    result = (Answer) collection.get(i);
                    if (result.getTownCode().equals(code)) {
                        break;
                    }
                    result = null;
                }
            } catch (Exception ignored) {
                result = null;
            }

            return result;
        }
    }
}
